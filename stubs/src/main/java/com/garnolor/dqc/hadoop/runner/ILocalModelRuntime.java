// Stand-in for the host platform: a launch model's runtime that runs in this process.
package com.garnolor.dqc.hadoop.runner;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public interface ILocalModelRuntime {

    /**
     * @return true when the run succeeded
     */
    boolean run(ILogger logger) throws Exception;

    /**
     * @return handler of execution information from a remote runner, or null
     */
    RemoteRunnerBase.IExecutionInfoHandler infoHandler();
}
