package com.garnolor.dqd.internal.rest.exceptions;

/**
 * Thrown when a REST resource is not found.
 */
public class DqdRestNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DqdRestNotFoundException(String message) {
        super(message);
    }
}
