/*
 * Keeps one entity's records in two hybrid storages, one readable and one being written, and swaps
 * them when a writer closes. Readers and the record count see only the current storage.
 * createWriter resets the other storage and returns a writer that fills it. Closing that writer
 * makes the written records current and clears the old set, so the written set replaces the
 * previous one in a single step.
 */
package com.garnolor.dqd.eval.process;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.io.DqdHybridRecordStorage;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;

public class DqdRecordHolder implements IDqdRecordHolder, IDisposableHandler {
    private DqdProcRecordFormat format;

    /**
     * Target of the active writer. It is emptied on every createWriter call and again after each
     * swap.
     */
    private DqdHybridRecordStorage<IDqdProcRecord> newRecords;
    /**
     * The storage that readers and getRecordCount see.
     */
    private DqdHybridRecordStorage<IDqdProcRecord> currentRecords;

    /**
     * Holds at most one active writer, and is null when there is none.
     */
    private DqdRecordWriter writer = null;

    public DqdRecordHolder(DqdProcRecordFormat format, DisposableHolder disposableHolder) {
        this.format = format;

        this.newRecords = new DqdHybridRecordStorage<>(disposableHolder, this.format.getSerializer());
        this.currentRecords = new DqdHybridRecordStorage<>(disposableHolder, this.format.getSerializer());
    }

    @Override
    public void dispose() throws Exception {
        this.newRecords.dispose();
        this.currentRecords.dispose();
    }

    @Override
    public DqdProcRecordFormat getFormat() {
        return format;
    }

    public void setFormat(DqdProcRecordFormat format) {
        this.format = format;
    }

    @Override
    public long getRecordCount() {
        return this.currentRecords.getSize();
    }

    @Override
    public Iterable<IDqdProcRecord> createReader() throws DqdException {
        return this.currentRecords.createReader();
    }

    @Override
    public IDqdRecordWriter createWriter() throws DqdException {
        if (this.writer != null) {
            // A second createWriter disables the earlier writer. Further addRecord calls on it
            // then throw and its close does nothing, and the reset below discards its partial
            // records.
            this.writer.disable();
        }

        this.newRecords.reset();

        this.writer = new DqdRecordWriter();
        return this.writer;
    }

    private void writerClosed() throws DqdException {
        // The storages are swapped, not copied. The written storage becomes current, and the
        // previous one is reset and reused by the next writer.
        DqdHybridRecordStorage<IDqdProcRecord> tmp = this.currentRecords;
        this.currentRecords = newRecords;
        this.newRecords = tmp;
        this.newRecords.reset();

        this.writer = null;
    }

    private class DqdRecordWriter implements IDqdRecordWriter {
        private boolean disabled = false;
        /**
         * Counts only the records this writer has added.
         */
        private long count = 0;

        @Override
        public void addRecord(IDqdProcRecord rec) throws DqdException {
            if (this.disabled) {
                throw new IllegalStateException("This record writer has been disabled");
            }

            DqdRecordHolder.this.newRecords.addRecord(rec);
            count++;
        }

        public void disable() {
            // Disabling a writer twice throws.
            if (this.disabled) {
                throw new IllegalStateException("This record writer has been disabled");
            }

            this.disabled = true;
        }

        public long getWrittenRecordCount() {
            return this.count;
        }

        @Override
        public void close() throws DqdException {
            // Closing twice, or closing a writer that a newer createWriter has displaced, returns
            // here and leaves the current records unchanged.
            if (this.disabled) {
                return;
            }
            this.disabled = true;

            DqdRecordHolder.this.writerClosed();
        }
    }
}
