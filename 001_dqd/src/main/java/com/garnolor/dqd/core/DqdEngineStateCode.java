package com.garnolor.dqd.core;

/**
 * Code describing state of DQD engine.
 */
public enum DqdEngineStateCode {
    /** Engine state is unknown. */
    UNKNOWN,

    /** Engine is up and running. */
    OK,

    /** No configuration is loaded, engine is not running. */
    NO_CONFIG,

    /** Configuration is being changed. */
    CHANGING_CONFIG,

    /** Different configuration was loaded into engine. */
    DIFFERENT_CONFIG,

    /** Configuration is invalid. */
    INVALID_CONFIG,

    /** Error during configuration deployment. */
    DEPLOY_ERROR,

    /** Datamarts API version is different than the one used by engine. */
    DATAMART_VERSION_MISMATCH,

    /** Engine is initializing or stopping. */
    INVALID
}
