// Stand-in for the host platform: a positional record of a record format.
package com.garnolor.dqc.model.elements.data;

public interface IRecord {

    IRecord createCopy();

    IRecordFormat getRecordFormat();

    long getRecordMemorySize();

    Object internalGet(int pos);

    void internalSet(int pos, Object value);

    long getRecordId();

    void setRecordId(long id);
}
