// Stand-in for the host platform: an execution context holding attributes by class.
package com.garnolor.dqc.expressions.model;

import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class SimpleExpressionExecutionContext implements IExpressionExecutionContext {
    private final Map<Class<?>, Object> attributes = new HashMap<>();

    public <T> void setAttribute(Class<T> key, T value) {
        attributes.put(key, value);
    }

    @Override
    public <T> T getAttribute(Class<T> key, T defaultValue) {
        Object v = attributes.get(key);
        return v == null ? defaultValue : key.cast(v);
    }
}
