package com.garnolor.dqd.config.core;

/**
 * Type of DQD model mapping, either column-based or collection one.
 */
public enum DqdMappingType {
    /**
     * Mapping of a single flat column.
     */
    COLUMN,
    /**
     * Mapping of a collection.
     */
    COLLECTION
}
