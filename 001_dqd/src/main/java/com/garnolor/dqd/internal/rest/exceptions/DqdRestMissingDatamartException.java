package com.garnolor.dqd.internal.rest.exceptions;

/**
 * Thrown when a datamart is missing.
 */
public class DqdRestMissingDatamartException extends RuntimeException {

    public DqdRestMissingDatamartException(String message) {
        super(message);
    }
}
