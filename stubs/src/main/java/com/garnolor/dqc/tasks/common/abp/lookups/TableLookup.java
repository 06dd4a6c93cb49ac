// Stand-in for the host platform: index of the values of a one-column lookup table.
package com.garnolor.dqc.tasks.common.abp.lookups;

import java.util.Map;

public class TableLookup implements AutoCloseable {

    private Map<String, Integer> index;

    TableLookup(Map<String, Integer> index) {
        this.index = index;
    }

    /**
     * @param others values of further key columns; the tables here have one column, so null
     * @return the row of the value (its text), or -1 when absent
     */
    public int getIndex(Object value, Object[] others) {
        if (others != null)
            throw new IllegalArgumentException("one-column lookup");
        if (index == null)
            throw new IllegalStateException("lookup closed");
        Integer row = value == null ? null : index.get(value.toString());
        return row == null ? -1 : row;
    }

    @Override
    public void close() {
        index = null;
    }
}
