// Stand-in for the host platform: the values of one row written by DqcOutputFormat.
package com.garnolor.dqc.hadoop.data;

public class RecordWritable {

    private final Object[] values;

    public RecordWritable(Object[] values) {
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }
}
