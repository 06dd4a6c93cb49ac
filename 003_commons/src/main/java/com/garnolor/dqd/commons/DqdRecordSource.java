/*
 * Adapts a record holder to the source interface by opening one reader iterator in the
 * constructor. nextRecord() pulls records from that iterator and returns null once it is
 * exhausted, so callers must treat null as the end of the data.
 */
package com.garnolor.dqd.commons;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;

import java.util.Iterator;

public class DqdRecordSource implements IDqdHolder.IDqdRecordSource {
    private final IDqdRecordHolder holder;
    private final Iterator<IDqdProcRecord> iterator;

    public DqdRecordSource(IDqdRecordHolder holder) throws DqdException {
        this.holder = holder;
        this.iterator = holder.createReader().iterator();
    }

    @Override
    public DqdProcRecordFormat getFormat() {
        return holder.getFormat();
    }

    @Override
    public IDqdProcRecord nextRecord() {
        return iterator.hasNext() ? iterator.next() : null;
    }
}
