// Stand-in for the host platform: what a running workflow task gets from the workflow engine.
package com.garnolor.adt.core;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public interface IEwfTaskExecutionContext {

    <T> T getService(Class<T> serviceClass);

    /** Replaces each ${name} by the value of the task variable; emptyToNull turns an empty result into null. */
    String evaluateEwfSemiExpressionToString(String semiExpression, boolean emptyToNull);

    ILogger getLogger();
}
