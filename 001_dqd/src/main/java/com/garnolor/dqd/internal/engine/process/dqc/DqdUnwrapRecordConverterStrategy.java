/*
 * Recovers the DQD record behind a plan record built from a wrapped input. A component record
 * whose outer record is a DqdProcRecordWrap is unwrapped, and any other record yields null.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.tasks.common.usersteps.IComponentRecord;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.eval.process.DqdProcRecordWrap;

class DqdUnwrapRecordConverterStrategy implements IDqdPlanRecordConverterStrategy {
    @Override
    public IDqdProcRecord convertRecord(IRecord planRecord) {
        IDqdProcRecord dqdRecord = null;
        if (planRecord instanceof IComponentRecord) {
            IRecord outer = ((IComponentRecord) planRecord).getOuterRecord();
            if (outer instanceof DqdProcRecordWrap) {
                dqdRecord = ((DqdProcRecordWrap) outer).unwrap();
            }
        }

        return dqdRecord;
    }
}
