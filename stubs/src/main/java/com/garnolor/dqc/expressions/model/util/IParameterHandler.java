// Stand-in for the host platform: answers parameter values (prefix.key) to plans.
package com.garnolor.dqc.expressions.model.util;

public interface IParameterHandler {
    String getPrefix();

    String getValue(String key);
}
