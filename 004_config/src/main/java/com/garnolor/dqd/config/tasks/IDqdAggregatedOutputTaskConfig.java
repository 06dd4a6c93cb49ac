package com.garnolor.dqd.config.tasks;

/**
 * Marker interface that all aggregated output tasks (e.g. tasks that get aggregated data - which usually means that
 * they output DqdResultsHolder after all processing).
 */
public interface IDqdAggregatedOutputTaskConfig extends IDqdTaskConfig {
}
