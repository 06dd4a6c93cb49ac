/*
 * Enables a named DQD engine from the console. It looks up the remote DQD service on the RPC
 * connection, takes the first argument as the engine name and calls enable on the service. Exit
 * code 18 signals a missing service and 0 a completed call. A missing engine name raises
 * IllegalCommandSyntaxException, and extra arguments are not read.
 */
package com.garnolor.dqd.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.dqd.engine.rpc.IRemoteDqdService;

import java.rmi.RemoteException;

public class EnableDqdEngineCommand implements IOnlineCtlCommand {
    private final IMessageResources res;
    
    public EnableDqdEngineCommand(IMessageResources res) {
        this.res = res;
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
     */
    @Override
    public String getName() {
        return "enableDqdEngine";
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
        return "dqd.console.enableDqdEngine.usage";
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
            throws IllegalCommandSyntaxException, RemoteException {
        IRemoteDqdService svc = connection.lookup(IRemoteDqdService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("dqd.console.dqdServiceNotFound"));
            return 18;
        }
        
        // The argument check comes after the service lookup, so a connection without the service
        // yields 18 even when the arguments are also wrong.
        if (args.length < 1)
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.noEngineSpecified"));
        String engineName = args[0];
        
        // With RpcDqdService, both an unknown engine and a DqdException from the engine's enable
        // arrive here as RemoteException, which propagates out of execute.
        svc.enable(engineName);
        
        return 0;
    }
}
