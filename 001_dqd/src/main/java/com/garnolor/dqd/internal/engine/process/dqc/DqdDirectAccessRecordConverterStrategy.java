/*
 * Maps a plan output record to a DQD record by position rather than by content. The incoming plan
 * record is ignored, and the holder's record at the consumer's current record count is returned.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRecordHolder;

class DqdDirectAccessRecordConverterStrategy implements IDqdPlanRecordConverterStrategy {
    private final IDqdHolder.IDqdRecordConsumer recordConsumer;
    private final IDqdRecordHolder.IDqdDirectRecordAccessor directRecordAccessor;
    public DqdDirectAccessRecordConverterStrategy(IDqdHolder.IDqdRecordConsumer recordConsumer, IDqdRecordHolder.IDqdDirectRecordAccessor directRecordAccessor) {
        this.recordConsumer = recordConsumer;
        this.directRecordAccessor = directRecordAccessor;
    }

    @Override
    public IDqdProcRecord convertRecord(IRecord planRecord) {
        // The count is read before putBatch adds the record, so a count of 3 selects the holder
        // record at index 3, which is the fourth one.
        long recordCount = this.recordConsumer.getRecordCount();
        return this.directRecordAccessor.getRecord((int) recordCount);
    }
}
