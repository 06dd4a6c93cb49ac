package com.garnolor.dqd.internal.rest.exceptions;

/**
 * Thrown when a validation of call is failing.
 */
public class DqdRestBadRequestException extends RuntimeException {

    public DqdRestBadRequestException(String message) {
        super(message);
    }
}
