// Stand-in for the host platform: the object sources of an expression; source i reads object i of the evaluated array.
package com.garnolor.dqc.expressions.model.data;

public interface IObjectSourceProvider {
    IObjectSource[] getSources();
}
