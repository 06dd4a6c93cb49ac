package com.garnolor.dqc.tasks.common.data.table;

/**
 * Stand-in for the host platform: how many entries share one bucket of the table file.
 */
public interface IDataStrategy<K, V> {

    int getEntriesPerBucket();
}
