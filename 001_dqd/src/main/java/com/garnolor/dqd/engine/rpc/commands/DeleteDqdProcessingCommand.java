/*
 * Deletes a processing run on a named DQD engine from the console. execute looks up the remote DQD
 * service on the given RPC connection and checks that an engine name and a processing id were
 * given. It then parses the id as a long and asks the service to delete that run. It returns 18
 * when the service is missing and 0 once the remote call returns. Argument problems are thrown as
 * IllegalCommandSyntaxException with localized messages.
 */
package com.garnolor.dqd.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.dqd.engine.rpc.IRemoteDqdService;

import java.rmi.RemoteException;

public class DeleteDqdProcessingCommand implements IOnlineCtlCommand {
    private final IMessageResources res;
    
    public DeleteDqdProcessingCommand(IMessageResources res) {
        this.res = res;
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
     */
    @Override
    public String getName() {
        return "deleteDqdProcessing";
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getArgumentHint()
     */
    @Override
    public String getArgumentHint() {
        return "engineName processingId";
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getUsage()
     */
    @Override
    public String getUsage() {
        return "dqd.console.deleteDqdProcessing.usage";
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
        
        // The engine name is checked before the id, so a call with no arguments reports a missing
        // engine rather than a missing id.
        if (args.length < 1)
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.noEngineSpecified"));
        String engineName = args[0];
        
        if (args.length < 2)
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.deleteDqdProcessing.noProcessingIdSpecified"));
        
        try {
            // Long.parseLong accepts only an optional sign and decimal digits, so "42" becomes 42
            // while "abc" or "4.2" fails and is reported as an unparsable id below. A
            // RemoteException from the delete itself is not caught and propagates to the caller.
            Long processingId = Long.parseLong(args[1]);
            svc.deleteProcessing(engineName, processingId);
        } catch (NumberFormatException e) {
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.deleteDqdProcessing.unparsableProcessingId"));
        }
        
        return 0;
    }

}
