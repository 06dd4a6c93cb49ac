/*
 * Marks task configuration beans and declares no methods to implement.
 */
package com.garnolor.dqd.config.tasks;

public interface IDqdTaskConfig {
}
