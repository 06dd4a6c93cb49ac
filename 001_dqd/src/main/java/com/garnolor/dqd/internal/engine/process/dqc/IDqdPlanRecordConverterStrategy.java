/*
 * Contract for the reverse direction, which turns an outer record back into a processing record.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqd.commons.IDqdProcRecord;

interface IDqdPlanRecordConverterStrategy {
    IDqdProcRecord convertRecord(IRecord record);
}
