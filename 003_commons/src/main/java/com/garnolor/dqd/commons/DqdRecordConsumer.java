/*
 * Adapts a record holder to the consumer interface. The constructor opens one writer from the
 * holder, records are appended through it, and the count comes from that writer. close() must be
 * called to close the writer. Any DqdException from the writer is rethrown wrapped in a
 * RuntimeException, since the consumer interface declares no checked exceptions.
 */
package com.garnolor.dqd.commons;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;

public class DqdRecordConsumer implements IDqdHolder.IDqdRecordConsumer {
    private final IDqdRecordHolder holder;
    private final IDqdRecordHolder.IDqdRecordWriter writer;

    public DqdRecordConsumer(IDqdRecordHolder holder) throws DqdException {
        this.holder = holder;
        this.writer = holder.createWriter();
    }

    @Override
    public DqdProcRecordFormat getFormat() {
        return holder.getFormat();
    }

    @Override
    public void addRecord(IDqdProcRecord rec) {
        try {
            writer.addRecord(rec);
        } catch(DqdException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getRecordCount() {
        return writer.getWrittenRecordCount();
    }

    public void close() {
        try {
            writer.close();
        } catch(DqdException e) {
            throw new RuntimeException(e);
        }
    }
}
