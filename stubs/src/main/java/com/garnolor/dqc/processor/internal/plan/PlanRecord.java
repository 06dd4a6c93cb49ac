// Stand-in for the host platform: a positional record of a plan step with its outer record.
package com.garnolor.dqc.processor.internal.plan;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.tasks.common.usersteps.IComponentRecord;

public class PlanRecord extends StandardRecordFormat.StandardRecord implements IComponentRecord {
    private final IRecord outer;

    public PlanRecord(IRecordFormat format, IRecord outer) {
        this(format, new Object[format.getColumns().length], outer);
    }

    private PlanRecord(IRecordFormat format, Object[] values, IRecord outer) {
        super(format, values);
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
    protected StandardRecordFormat.StandardRecord newCopy(Object[] copiedValues) {
        return new PlanRecord(getRecordFormat(), copiedValues, outer);
    }
}
