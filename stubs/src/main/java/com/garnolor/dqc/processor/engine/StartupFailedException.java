// Stand-in for the host platform: failure of the plan engine (StartupFailedException).
package com.garnolor.dqc.processor.engine;

public class StartupFailedException extends Exception {
    public StartupFailedException(String message) {
        super(message);
    }
}
