// Stand-in for the host platform: the values stored under one key of a table file.
package com.garnolor.dqc.tasks.common.data.table;

import java.io.IOException;
import java.util.Iterator;

public interface ISeekInfo<K, V> {

    long getRecordsCount();

    Iterator<V> getRecordIterator() throws IOException;
}
