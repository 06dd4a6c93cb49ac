/*
 * Extends the holder with stored records. Records can be counted, read back through an Iterable,
 * and added through a writer that counts what it wrote and must be closed.
 */
package com.garnolor.dqd.commons;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;

import org.apache.commons.lang.NotImplementedException;

public interface IDqdRecordHolder extends IDqdHolder {
    /**
     * The format is read-only by default; a holder that allows replacing it must override this
     * method, otherwise NotImplementedException is thrown.
     */
    public default void setFormat(DqdProcRecordFormat fmt) {
        throw new NotImplementedException("setFormat() not supported");
    }

    public long getRecordCount();

    public Iterable<IDqdProcRecord> createReader() throws DqdException;

    public IDqdRecordWriter createWriter() throws DqdException;

    public static interface IDqdDirectRecordAccessor {
        public IDqdProcRecord getRecord(int row);
    }

    public static interface IDqdRecordWriter {
        void addRecord(IDqdProcRecord rec) throws DqdException;

        long getWrittenRecordCount();

        void close() throws DqdException;
    }
}
