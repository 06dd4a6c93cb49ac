// Stand-in for the host platform: an expression with aggregates over child objects: reset, accumulate each child, compute, then evaluate.
package com.garnolor.dqc.expressions.model.util;

import com.garnolor.dqc.expressions.model.data.IObject;

public interface IGeneralAggregateExpression extends IGeneralExpression {

    interface IGeneralAggregateExpressionInstance extends IGeneralExpressionInstance {
        void reset();

        void accumulate(IObject[] objects);

        void compute();
    }
}
