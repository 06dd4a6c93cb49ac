// Stand-in for the host platform: per-evaluation context of an expression (no members are needed by the plug-in).
package com.garnolor.dqc.expressions.model.util;

public interface IExpressionEvaluationContext {
    IExpressionEvaluationContext EMPTY = new IExpressionEvaluationContext() {
    };
}
