// Stand-in for the host platform: base of the runners that start a launch model on another
// machine. Here it only holds the handler type a local runtime may offer for execution
// information sent back by such a runner.
package com.garnolor.dqc.hadoop.runner;

public abstract class RemoteRunnerBase {

    public interface IExecutionInfoHandler {
    }
}
