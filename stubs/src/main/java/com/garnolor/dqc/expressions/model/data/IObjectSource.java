// Stand-in for the host platform: one named object source of an expression (null name = attributes are read by bare name).
package com.garnolor.dqc.expressions.model.data;

public interface IObjectSource {
    String getName();

    IObjectFormat getFormat();
}
