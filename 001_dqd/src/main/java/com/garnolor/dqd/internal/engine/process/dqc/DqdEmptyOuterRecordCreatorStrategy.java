/*
 * Supplies the outer record for input records when the holder allows direct access. One locked
 * format with no columns yields a fresh empty record on each call, and the DQD record passed in is
 * ignored.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqd.commons.IDqdProcRecord;

class DqdEmptyOuterRecordCreatorStrategy implements IDqdPlanOuterRecordCreatorStrategy {
    private final StandardRecordFormat srf;

    public DqdEmptyOuterRecordCreatorStrategy() {
        this.srf = new StandardRecordFormat();
        this.srf.lock();
    }

    @Override
    public IRecord createOuterRecord(IDqdProcRecord dqdRecord) {
        return this.srf.createNewRecord();
    }
}
