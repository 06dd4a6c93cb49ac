// Stand-in for the host platform: a failure inside a workflow task.
package com.garnolor.adt.internal.core.runtime;

public class EwfRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EwfRuntimeException(String message) {
        super(message);
    }
}
