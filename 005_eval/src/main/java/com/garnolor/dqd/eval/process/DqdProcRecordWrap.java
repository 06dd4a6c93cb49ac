/*
 * Adapts an IDqdProcRecord to the IRecord interface so it can pass through code that expects
 * IRecord. The wrap has no columns of its own: field reads return null and field writes do
 * nothing. Copying goes through the format, which serializes and then deserializes the inner
 * record.
 */
package com.garnolor.dqd.eval.process;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqd.commons.IDqdProcRecord;

public class DqdProcRecordWrap implements IRecord {

    private final IDqdProcRecord inner;
    private final DqdRecordWrapFormat format;

    /**
     * Stays -1 until setRecordId is called.
     */
    private long recordId = -1;

    public static DqdProcRecordWrap wrap(IDqdProcRecord inner, DqdRecordWrapFormat format) {
        return new DqdProcRecordWrap(inner, format);
    }

    private DqdProcRecordWrap(IDqdProcRecord inner, DqdRecordWrapFormat format) {
        this.inner = inner;
        this.format = format;
    }

    public IDqdProcRecord unwrap() {
        return this.inner;
    }

    @Override
    public IRecord createCopy() {
        // The format treats a wrap specially and returns a new wrap over an inner record read back
        // from serialized bytes.
        return this.format.createNewRecord(this);
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return this.format;
    }

    @Override
    public long getRecordMemorySize() {
        return 0;
    }

    @Override
    public Object internalGet(int pos) {
        return null;
    }

    @Override
    public void internalSet(int pos, Object value) {
    }

    @Override
    public long getRecordId() {
        return this.recordId;
    }

    @Override
    public void setRecordId(long id) {
        this.recordId = id;
    }
}
