/*
 * Holds a DqdErrorResult reason plus free message text. Neither field has a default, so both read
 * null until set, and nothing here checks them.
 */
package com.garnolor.dqd.client.model;

/**
 * Error answer of the Data Mart Service.
 */
public class DqdErrorAdviceDTO {

    private DqdErrorResult reason;
    private String message;

    public DqdErrorResult getReason() {
        return reason;
    }

    public void setReason(DqdErrorResult reason) {
        this.reason = reason;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
