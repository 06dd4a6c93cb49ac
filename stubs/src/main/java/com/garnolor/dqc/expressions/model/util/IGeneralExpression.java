// Stand-in for the host platform: a compiled expression; instances evaluate it over an array of objects (one per object source).
package com.garnolor.dqc.expressions.model.util;

import com.garnolor.dqc.expressions.model.data.IObject;

public interface IGeneralExpression {

    IGeneralExpressionInstance createInstance(IExpressionExecutionContext ctx);

    void acceptVisitor(IExpressionTreeVisitor visitor);

    interface IGeneralExpressionInstance {
        Object evaluate(IObject[] objects, IExpressionEvaluationContext ctx);
    }
}
