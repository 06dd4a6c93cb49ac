/*
 * Asks a named DQD engine to deploy its new configuration from the console. execute looks up the
 * remote DQD service on the RPC connection and returns 18 if it is absent. Otherwise it hands the
 * arguments to deployDqdConfig and returns 0. Only the first argument is used, as the engine name,
 * and further arguments are ignored. Whether there is anything to deploy is decided on the service
 * side, and its RemoteException propagates out of execute.
 */
package com.garnolor.dqd.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.dqd.engine.rpc.IRemoteDqdService;

import java.rmi.RemoteException;

public class DeployDqdConfigCommand implements IOnlineCtlCommand {
    private final IMessageResources res;
    
    public DeployDqdConfigCommand(IMessageResources res) {
        this.res = res;
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
     */
    @Override
    public String getName() {
        return "deployDqdConfig";
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getArgumentHint()
     */
    @Override
    public String getArgumentHint() {
        return "engineName";
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getUsage()
     */
    @Override
    public String getUsage() {
        return "dqd.console.deployDqdConfig.usage";
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getCategory()
     */
    @Override
    public String getCategory() {
        return "dqd.console.category.dqdCommands";
    }

    /* (non-Javadoc)
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#execute(com.garnolor.dqc.commons.logging.loggers.ILogger, com.garnolor.dqc.communication.rpc.common.IRpcConnection, java.lang.String[])
     */
    @Override
    public int execute(ILogger logger, IRpcConnection connection, String[] args)
            throws IllegalCommandSyntaxException, Exception {
        IRemoteDqdService svc = connection.lookup(IRemoteDqdService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("dqd.console.dqdServiceNotFound"));
            return 18;
        }
        
        deployDqdConfig(svc, args);
        return 0;
    }
    
    /**
     * Checks that an engine name is present and forwards it. With RpcDqdService, every refusal
     * arrives here as a RemoteException: no changes, an unexpected state, or configuration errors.
     * A normal return therefore means the deploy was carried out.
     */
    private void deployDqdConfig(IRemoteDqdService svc, String[] args)
            throws RemoteException, IllegalCommandSyntaxException {
        if (args.length < 1)
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.noEngineSpecified"));
        String engineName = args[0];
        svc.deployNewConfiguration(engineName);
    }
}
