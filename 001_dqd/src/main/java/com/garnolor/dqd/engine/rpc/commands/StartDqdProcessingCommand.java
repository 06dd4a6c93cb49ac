/*
 * Starts a processing run of one source system on a named DQD engine without waiting for it.
 * startProcessing checks the engine name and system code and parses every further argument as a
 * name=value parameter. It sends the parameters to the remote service and logs the returned task
 * id. It is protected and returns that id, so ExecuteDqdProcessingCommand can reuse it and poll
 * the task. execute adds only the service lookup, returning 18 if the service is absent and 0
 * after the start.
 */
package com.garnolor.dqd.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IOnlineCtlCommand;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.dqd.engine.rpc.IRemoteDqdService;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class StartDqdProcessingCommand implements IOnlineCtlCommand {
    /**
     * Type template for List.toArray: with no parameters the list fits into it and this
     * zero-length array itself is passed on; otherwise toArray allocates a new array of the right
     * length.
     */
    private final static String[][] EMPTY_PARAMS = new String[0][]; 
    
    /**
     * Protected so the polling subclass can build its own localized messages.
     */
    protected final IMessageResources res;
    
    public StartDqdProcessingCommand(IMessageResources res) {
        this.res = res;
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getName()
     */
    @Override
    public String getName() {
        return "startDqdProcessing";
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getArgumentHint()
     */
    @Override
    public String getArgumentHint() {
        return "engineName systemCode";
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getUsage()
     */
    @Override
    public String getUsage() {
        return "dqd.console.startDqdProcessing.usage";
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
        
        startProcessing(logger, svc, args);
        
        return 0;
    }


    protected long startProcessing(ILogger logger, IRemoteDqdService svc, String[] args)
            throws IllegalCommandSyntaxException, RemoteException {
        
        if (args.length < 1)
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.noEngineSpecified"));
        
        if (args.length < 2)
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.startDqdProcessing.noSystemSpecified"));       
        

        String engineName = args[0];
        
        String systemCode = args[1];
        
        List<String[]> params = new ArrayList<String[]>();
        for (int i = 2; i < args.length; i++) {
            // The argument is split at the first '=' only, so the value may itself contain '='.
            // For example, " limit =a=b" gives the name "limit" after trimming and the value
            // "a=b"; the value is never trimmed.
            int index = args[i].indexOf('=');
            if (index == -1)
                throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.startDqdProcessing.missingParam"));
            
            String name = args[i].substring(0, index).trim();
            if (name.isEmpty())
                throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.startDqdProcessing.emptyParamName"));
                
            String value = args[i].substring(index + 1);
            // "x=" fails here, and "=5" or " =5" fail on the name check above. The name is tested
            // after trimming but the value only for zero length, so a value of a single space
            // passes.
            if (value.isEmpty())
                throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.startDqdProcessing.emptyParamValue"));
            
            params.add(new String[] { name, value });
        }
        
        
        long id = svc.runProcessing(engineName, systemCode, params.toArray(EMPTY_PARAMS));
        logger.info(res.getMessage("dqd.console.startDqdProcessing.started", systemCode, id));
        return id;
    }
}
