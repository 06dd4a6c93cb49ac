package com.garnolor.dqc.model.elements.data;

/**
 * Stand-in for the host platform: reads and writes one value of a record.
 */
public interface IFormatBinding {

    Object get(IRecord record);

    void set(IRecord record, Object value);
}
