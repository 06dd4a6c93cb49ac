package com.garnolor.dqd.config.tasks;

/**
 * Marker interface that all output tasks (prepare output file for single source).
 */
public interface IDqdOutputTaskConfig extends IDqdTaskConfig {
}
