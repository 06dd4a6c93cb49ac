// Stand-in for the host platform: a positional record of a Spark plan, with the outer record it
// was derived from (kept through the plan).
package com.garnolor.dqc.tasks.common.spark;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.tasks.common.usersteps.IComponentRecord;

public class SparkRecord extends StandardRecordFormat.StandardRecord implements IComponentRecord {

    private final SparkRecord outer;

    public SparkRecord(int id, Object[] data) {
        this(id, data, null);
    }

    public SparkRecord(int id, Object[] data, SparkRecord outer) {
        super(null, data);
        setRecordId(id);
        this.outer = outer;
    }

    public Object[] getData() {
        return values;
    }

    @Override
    public IRecord getOuterRecord() {
        return outer;
    }

    @Override
    protected StandardRecordFormat.StandardRecord newCopy(Object[] copiedValues) {
        return new SparkRecord(0, copiedValues, outer);
    }
}
