// Stand-in for the host platform: reads and writes one value of a record.
package com.garnolor.dqc.model.elements.data;

public interface IFormatBinding {

    Object get(IRecord record);

    void set(IRecord record, Object value);
}
