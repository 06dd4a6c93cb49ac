/*
 * Turns a processing record into an outer record by wrapping it in a wrap format. The format is
 * fixed for each strategy instance.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.eval.process.DqdProcRecordWrap;
import com.garnolor.dqd.eval.process.DqdRecordWrapFormat;

class DqdWrapOuterRecordCreatorStrategy implements IDqdPlanOuterRecordCreatorStrategy {
    private final DqdRecordWrapFormat wrapFormat;

    public DqdWrapOuterRecordCreatorStrategy(DqdRecordWrapFormat wrapFormat) {
        this.wrapFormat = wrapFormat;
    }

    @Override
    public IRecord createOuterRecord(IDqdProcRecord dqdRecord) {
        // Hands the record to DqdProcRecordWrap.wrap, using the same format on every call.
        return DqdProcRecordWrap.wrap(dqdRecord, wrapFormat);
    }

}
