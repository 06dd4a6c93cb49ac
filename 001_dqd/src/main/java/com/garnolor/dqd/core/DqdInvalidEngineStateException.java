package com.garnolor.dqd.core;

import com.garnolor.dqd.commons.exceptions.DqdException;

/**
 * DQD exception thrown when action is not possible because engine is in incompatible state (e.g. is not running, being
 * initialized or stopped).
 */
public class DqdInvalidEngineStateException extends DqdException {

    /**
     * Serialization version of this exception class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message so callers can branch on the engine state without parsing text.
     */
    private final DqdEngineStateCode engineState;

    /**
     * Creates invalid engine state exception.
     * 
     * @param engineState invalid engine state
     * @param message message
     * @param cause cause
     */
    public DqdInvalidEngineStateException(DqdEngineStateCode engineState, String message, Throwable cause) {
        super(message, cause);
        this.engineState = engineState;
    }

    /**
     * Creates invalid engine state exception.
     * 
     * @param engineState invalid engine state
     * @param message message
     */
    public DqdInvalidEngineStateException(DqdEngineStateCode engineState, String message) {
        super(message);
        this.engineState = engineState;
    }

    /**
     * Creates invalid engine state exception.
     * 
     * @param engineState invalid engine state
     * @param cause cause
     */
    public DqdInvalidEngineStateException(DqdEngineStateCode engineState, Throwable cause) {
        super(cause);
        this.engineState = engineState;
    }

    /**
     * Gets engine state.
     * 
     * @return engine state.
     */
    public DqdEngineStateCode getEngineState() {
        return engineState;
    }

}
