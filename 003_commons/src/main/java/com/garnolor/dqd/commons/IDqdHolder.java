/*
 * Shared view of something with a record format: a source hands out records one at a time, and a
 * consumer accepts records and counts them.
 */
package com.garnolor.dqd.commons;

import com.garnolor.dqd.commons.process.DqdProcRecordFormat;

public interface IDqdHolder {
    public DqdProcRecordFormat getFormat();

    public static interface IDqdRecordSource extends IDqdHolder {
        IDqdProcRecord nextRecord();
    }

    public static interface IDqdRecordConsumer extends IDqdHolder {
        void addRecord(IDqdProcRecord rec);

        long getRecordCount();
    }
}
