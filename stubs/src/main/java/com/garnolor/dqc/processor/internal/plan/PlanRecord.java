// Stand-in for the host platform: a positional record of a plan step with its outer record.
package com.garnolor.dqc.processor.internal.plan;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.tasks.common.usersteps.IComponentRecord;

import java.util.Arrays;

public class PlanRecord implements IComponentRecord {
    private final IRecordFormat format;
    private final Object[] values;
    private final IRecord outer;
    private long recordId = -1;

    public PlanRecord(IRecordFormat format, IRecord outer) {
        this(format, new Object[format.getColumns().length], outer);
    }

    private PlanRecord(IRecordFormat format, Object[] values, IRecord outer) {
        this.format = format;
        this.values = values;
        this.outer = outer;
    }

    /** The outer record of a plan record, null for any other record. */
    public static IRecord outerOf(IRecord r) {
        return r instanceof IComponentRecord ? ((IComponentRecord) r).getOuterRecord() : null;
    }

    @Override
    public IRecord getOuterRecord() {
        return outer;
    }

    @Override
    public IRecord createCopy() {
        PlanRecord copy = new PlanRecord(format, values.clone(), outer);
        copy.recordId = recordId;
        return copy;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return format;
    }

    @Override
    public long getRecordMemorySize() {
        return 16 + 8L * values.length;
    }

    @Override
    public Object internalGet(int pos) {
        return values[pos];
    }

    @Override
    public void internalSet(int pos, Object value) {
        values[pos] = value;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long id) {
        recordId = id;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
