/*
 * Starts a processing run like its parent and then waits for it to end. It reuses
 * StartDqdProcessingCommand's argument parsing and start call, then polls the task status on the
 * remote service once a second. The outcome becomes the exit code: 0 for FINISHED_OK and 17 for
 * ABORTED, FINISHED_FAILURE or a task the engine no longer reports. An interrupted wait gives 16
 * and a missing service gives 18.
 */
package com.garnolor.dqd.engine.rpc.commands;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.server.bin.IllegalCommandSyntaxException;
import com.garnolor.dqd.core.DqdTaskStatus;
import com.garnolor.dqd.engine.rpc.IRemoteDqdService;

import java.rmi.RemoteException;

public class ExecuteDqdProcessingCommand extends StartDqdProcessingCommand {
    public ExecuteDqdProcessingCommand(IMessageResources res) {
        super(res);
    }
    
    @Override
    public String getName() {
        return "executeDqdProcessing";
    }

    /** 
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#getUsage()
     */
    @Override
    public String getUsage() {
        return "dqd.console.executeDqdProcessing.usage";
    }

    /* (non-Javadoc)
     * @see com.garnolor.dqc.server.bin.IOnlineCtlCommand#execute(com.garnolor.dqc.commons.logging.loggers.ILogger, com.garnolor.dqc.communication.rpc.common.IRpcConnection, java.lang.String[])
     */
    @Override
    public int execute(ILogger logger, IRpcConnection connection, String[] args)
            throws RemoteException, IllegalCommandSyntaxException {
        IRemoteDqdService svc = connection.lookup(IRemoteDqdService.class);
        if (svc == null) {
            logger.fatal(res.getMessage("dqd.console.dqdServiceNotFound"));
            return 18;
        }
        
        return executeDqdProcessing(logger, svc, args);
    }

    private int executeDqdProcessing(ILogger logger, IRemoteDqdService svc, String[] args)
            throws IllegalCommandSyntaxException, RemoteException {
        
        // Checked here too because engineName is needed for polling; startProcessing repeats the
        // same check with the same message.
        if (args.length < 1)
            throw new IllegalCommandSyntaxException(res.getMessage("dqd.console.noEngineSpecified"));
        String engineName = args[0];
        
        long taskId = startProcessing(logger, svc, args);
        
        while (true) {
            // Any status other than the three terminal ones checked below falls through to the
            // sleep, so the loop keeps polling with no upper time limit.
            IRemoteDqdService.RpcDqdTaskInfo taskInfo = svc.getProcessingInfo(engineName, taskId);
            if (taskInfo == null) {
                logger.info(res.getMessage("dqd.console.executeDqdProcessing.task_notFound", taskId));
                
                return 17;
            }
            
            DqdTaskStatus status = taskInfo.getStatus();
            if (status == DqdTaskStatus.FINISHED_OK) {
                logger.info(res.getMessage("dqd.console.executeDqdProcessing.finished_ok", taskId));
                
                return 0;
            } else if (status == DqdTaskStatus.ABORTED || status == DqdTaskStatus.FINISHED_FAILURE) {
                logger.info(res.getMessage("dqd.console.executeDqdProcessing.finished_error", taskId, status));
                     
                return 17;
            }
            
            // wait 1 second
            try {
                // Polls are spaced one second apart. An interrupt ends the wait with exit code 16,
                // and no call is made to stop the remote task.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.warn(res.getMessage("dqd.console.executeDqdProcessing.interrupted"));
                    
                return 16;
            }
        }
    }    
}
