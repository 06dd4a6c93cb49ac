/*
 * Builds a grouping key for a record by reading each bound filter column in binding order into a
 * ListKey, which the managers and result maps below use as their hash map key. Position i of the
 * key always holds the value of binding i.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;

public class FilterCombinationKeyGenerator {
    private final DqdProcRecordFormat.ColumnBinding[] bindings;

    public FilterCombinationKeyGenerator(DqdProcRecordFormat.ColumnBinding[] bindings) {
        this.bindings = bindings;
    }

    /**
     * With zero bindings the key is empty, so every record gets the same key.
     */
    public ListKey getKeyForRecord(IDqdProcRecord record) {
        Object[] keys = new Object[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            keys[i] = bindings[i].getValue(record);
        }

        return new ListKey(keys);
    }
}
