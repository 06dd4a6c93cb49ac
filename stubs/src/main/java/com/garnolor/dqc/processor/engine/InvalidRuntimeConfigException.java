// Stand-in for the host platform: the runtime configuration file cannot be read.
package com.garnolor.dqc.processor.engine;

public class InvalidRuntimeConfigException extends Exception {

    public InvalidRuntimeConfigException(String message) {
        super(message);
    }

    public InvalidRuntimeConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
