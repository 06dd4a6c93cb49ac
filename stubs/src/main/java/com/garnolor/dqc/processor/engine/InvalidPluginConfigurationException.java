// Stand-in for the host platform: failure of the plan engine (InvalidPluginConfigurationException).
package com.garnolor.dqc.processor.engine;

public class InvalidPluginConfigurationException extends Exception {
    public InvalidPluginConfigurationException(String message) {
        super(message);
    }

    public InvalidPluginConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
