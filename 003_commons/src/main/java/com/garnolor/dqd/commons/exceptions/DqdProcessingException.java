/*
 * The message is a MessageFormat pattern filled with args; for example, "Row {0}" with 5 gives
 * "Row 5".
 */
package com.garnolor.dqd.commons.exceptions;

import java.text.MessageFormat;

public class DqdProcessingException extends DqdException {

    private static final long serialVersionUID = 8677389564785353612L;

    public DqdProcessingException(String message, Object... args) {
        super(MessageFormat.format(message, args));
    }

}
