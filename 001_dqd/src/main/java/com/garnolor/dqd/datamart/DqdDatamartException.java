package com.garnolor.dqd.datamart;

import com.garnolor.dqd.commons.exceptions.DqdException;

import java.text.MessageFormat;

public class DqdDatamartException extends DqdException {
    private static final long serialVersionUID = 8677389564785353612L;


    /**
     * Constructor of datamart exception.
     * @param message message of exception. The message can define values to be replaced by Args.
     * @param args some values to be used in message. To be used in message, these values should been described in the parameter message {0.. n}.
     */
    public DqdDatamartException(String message, Object... args){
        // The message uses MessageFormat placeholders, so "Table {0} missing" with "x" gives
        // "Table x missing". A single quote must be doubled to appear literally.
        super(MessageFormat.format(message, args));
    }
}
