package com.garnolor.dqc.tasks.common.spark;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.tasks.common.usersteps.IComponentRecord;

/**
 * Stand-in for the host platform: a positional record of a Spark plan, with the outer record it
 * was derived from (kept through the plan).
 */
public class SparkRecord implements IComponentRecord {

    private long id;
    private final Object[] data;
    private final SparkRecord outer;

    public SparkRecord(int id, Object[] data) {
        this(id, data, null);
    }

    public SparkRecord(int id, Object[] data, SparkRecord outer) {
        this.id = id;
        this.data = data;
        this.outer = outer;
    }

    public Object[] getData() {
        return data;
    }

    @Override
    public IRecord getOuterRecord() {
        return outer;
    }

    @Override
    public IRecord createCopy() {
        SparkRecord copy = new SparkRecord(0, data.clone(), outer);
        copy.id = id;
        return copy;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return null;
    }

    @Override
    public long getRecordMemorySize() {
        return 16L + 8L * data.length;
    }

    @Override
    public Object internalGet(int pos) {
        return data[pos];
    }

    @Override
    public void internalSet(int pos, Object value) {
        data[pos] = value;
    }

    @Override
    public long getRecordId() {
        return id;
    }

    @Override
    public void setRecordId(long id) {
        this.id = id;
    }
}
