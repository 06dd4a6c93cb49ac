// Stand-in for the host platform: failure of the plan engine (InvalidConfigException).
package com.garnolor.dqc.processor.engine;

public class InvalidConfigException extends Exception {
    public InvalidConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
