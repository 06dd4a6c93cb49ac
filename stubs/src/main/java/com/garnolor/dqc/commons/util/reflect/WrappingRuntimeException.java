// Stand-in for the host platform: an unchecked exception carrying a checked cause.
package com.garnolor.dqc.commons.util.reflect;

public class WrappingRuntimeException extends RuntimeException {

    public WrappingRuntimeException(Throwable cause) {
        super(cause);
    }

    public WrappingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
