// Stand-in for the host platform: failure of the persistence layer.
package com.garnolor.core.persistence.v2;

public class AtaDbException extends Exception {

    public AtaDbException(String message) {
        super(message);
    }

    public AtaDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
