// Stand-in for the host platform: how many entries share one bucket of the table file.
package com.garnolor.dqc.tasks.common.data.table;

public interface IDataStrategy<K, V> {

    int getEntriesPerBucket();
}
