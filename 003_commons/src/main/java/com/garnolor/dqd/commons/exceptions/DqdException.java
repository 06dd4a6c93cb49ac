/*
 * Base checked exception for this package; the other exceptions here extend it, and it takes a
 * message, a cause, or both.
 */
package com.garnolor.dqd.commons.exceptions;

public class DqdException extends Exception {
    private static final long serialVersionUID = -1322527039135241458L;

    public DqdException(String message, Throwable cause) {
        super(message, cause);
    }

    public DqdException(Throwable cause) {
        super(cause);
    }

    public DqdException(String message) {
        super(message);
    }
}
