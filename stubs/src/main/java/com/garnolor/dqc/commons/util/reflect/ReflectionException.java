// Stand-in for the host platform: failure while reading or binding bean properties.
package com.garnolor.dqc.commons.util.reflect;

public class ReflectionException extends Exception {

    public ReflectionException(String message) {
        super(message);
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
