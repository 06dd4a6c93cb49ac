// Stand-in for the host platform: attributes (e.g. the process context) that expression functions may use.
package com.garnolor.dqc.expressions.model.util;

public interface IExpressionExecutionContext {
    <T> T getAttribute(Class<T> key, T defaultValue);
}
