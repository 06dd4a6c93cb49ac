// Stand-in for the host platform: compiles expression texts against the object sources it was created for.
package com.garnolor.dqc.expressions.compile;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

public interface IGeneralExpressionCompiler {

    /** Compiles an expression whose result is used as it is. */
    IGeneralExpression compileWithException(String expression) throws ExpressionConfigException;

    /** Compiles an expression whose result is given as the type asked for. */
    IGeneralExpression compileWithException(String expression, DataTypeEnum resultType) throws ExpressionConfigException;

    /** Like compileWithException, with the error in the result; the flag is not used by this stand-in. */
    IResult compile(String expression, boolean flag, DataTypeEnum resultType);

    interface IResult {
        boolean isError();

        IGeneralExpression getExpression();
    }
}
