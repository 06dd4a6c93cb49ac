/*
 * Immutable engine state: a code plus at most one detail (exception, message or configuration
 * difference), chosen by the constructor used; the other detail fields stay null.
 */
package com.garnolor.dqd.core;

import com.garnolor.dqd.internal.engine.config.DqdConfigDifference;

public class DqdEngineState {

    /**
     * Shared instance for the UNKNOWN code with no detail.
     */
    public static final DqdEngineState UNKNOWN = new DqdEngineState(DqdEngineStateCode.UNKNOWN);

    private final DqdEngineStateCode code;
    private final Throwable exception;
    private final String message;
    private final DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> difference;

    public DqdEngineState(DqdEngineStateCode code) {
        this.code = code;
        this.exception = null;
        this.message = null;
        this.difference = null;
    }

    public DqdEngineState(DqdEngineStateCode code, Throwable exception) {
        this.code = code;
        this.exception = exception;
        this.message = null;
        this.difference = null;
    }

    public DqdEngineState(DqdEngineStateCode code, String message) {
        this.code = code;
        this.exception = null;
        this.message = message;
        this.difference = null;
    }

    public DqdEngineState(DqdEngineStateCode code, DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> difference) {
        this.code = code;
        this.exception = null;
        this.message = null;
        this.difference = difference;
    }

    /**
     * True for OK, INVALID_CONFIG, DIFFERENT_CONFIG, DEPLOY_ERROR, NO_CONFIG and INVALID; false
     * for UNKNOWN, CHANGING_CONFIG and DATAMART_VERSION_MISMATCH.
     */
    public boolean isFixed() {
        return code == DqdEngineStateCode.OK ||
                code == DqdEngineStateCode.INVALID_CONFIG ||
                code == DqdEngineStateCode.DIFFERENT_CONFIG ||
                code == DqdEngineStateCode.DEPLOY_ERROR ||
                code == DqdEngineStateCode.NO_CONFIG ||
                code == DqdEngineStateCode.INVALID;
    }

    public DqdEngineStateCode getCode() {
        return code;
    }

    public Throwable getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Prefers the exception's message, which can itself be null; a state built with only a message
     * returns that message, and one built with only a difference returns null.
     */
    public String getAnyMessage() {
        if (exception != null)
            return exception.getMessage();
        else
            return message;
    }

    public DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> getDifference() {
        return difference;
    }
}
