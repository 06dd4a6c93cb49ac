/*
 * Signals a failed datamart version check and carries only a message.
 */
package com.garnolor.dqd.commons.exceptions;

public class DqdDatamartVersionValidationException extends DqdException {
    public DqdDatamartVersionValidationException(String message) {
        super(message);
    }
}
