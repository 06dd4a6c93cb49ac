package com.garnolor.dqd.client.model;

/**
 * Category of a failed Data Mart Service request; OTHER covers any error that none of the specific
 * constants describe.
 */
public enum DqdErrorResult {
    /**
     * An input request was invalid (e.g. missing required fields).
     */
    VALIDATION,

    /**
     * When storing processing information, the datamart database is missing
     */
    DATAMART_MISSING,

    /**
     * When storing processing information, the datamart database isn't a correct version
     */
    DATAMART_VERSION_INVALID,

    /**
     * The client attempted to save to a datamart database that doesn't exist.
     */
    NOT_FOUND,

    /**
     * Indicates some other error (e.g. bugs in the Data Mart Service).
     */
    OTHER
}
