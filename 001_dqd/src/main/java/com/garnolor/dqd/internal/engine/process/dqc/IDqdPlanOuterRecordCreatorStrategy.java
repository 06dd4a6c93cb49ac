/*
 * Contract for turning a processing record into an outer record; the wrapping strategy implements
 * it.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqd.commons.IDqdProcRecord;

interface IDqdPlanOuterRecordCreatorStrategy {
    IRecord createOuterRecord(IDqdProcRecord dqdRecord);
}
