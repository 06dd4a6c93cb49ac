// Stand-in for the host platform: a record that expressions read through attribute accessors.
package com.garnolor.dqc.expressions.model.data;

public interface IObject {
    IObject createCopy();

    IObjectFormat getRecordFormat();
}
