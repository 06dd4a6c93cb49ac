/*
 * Prints the source systems configured on a named DQD engine. After the remote DQD service lookup,
 * which gives exit code 18 if it fails, listDqdSourceModels takes the engine name from the first
 * argument. It fetches the code and name of each system and writes them to standard output. The
 * list goes straight to System.out, not through the logger, so it appears as plain console output
 * rather than as log entries.
 */
package com.garnolor.dqd.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.dqd.engine.rpc.IRemoteDqdService;

import java.rmi.RemoteException;

public class ListDqdSystemsCommand implements IOnlineCtlCommand {
    private final IMessageResources res;
    
    public ListDqdSystemsCommand(IMessageResources res) {
        this.res = res;
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
     */
    @Override
    public String getName() {
        return "listDqdSystems";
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
        return "dqd.console.listDqdSystems.usage";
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
        
        listDqdSourceModels(svc, args);
        
        return 0;     
    }

    private void listDqdSourceModels(IRemoteDqdService svc, String[] args)
            throws RemoteException, IllegalCommandSyntaxException {
        
        
        if (args.length < 1)
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.noEngineSpecified"));
        String engineName = args[0];
        
        // With RpcDqdService the array is empty rather than null when the engine has no systems,
        // and then only the header line is printed.
        IRemoteDqdService.RpcDqdSystemInfo[] systems = svc.listSourceModels(engineName);
        
        System.out.println(res.getMessage("dqd.console.listDqdSystems.models") + ":");
        for (IRemoteDqdService.RpcDqdSystemInfo system : systems) {
            // Each system becomes an indented line with its code followed by its name in
            // parentheses; for example, code SRC and name Source print as "    SRC (Source)".
            System.out.println("    " + system.getCode() + " (" + system.getName() + ")");
        }
    }
}
