/*
 * Checked DqdException subtype that carries only a message.
 */
package com.garnolor.dqd.commons.exceptions;

public class DqdProcessingNotFoundException extends DqdException {
    public DqdProcessingNotFoundException(String message) {
        super(message);
    }
}
