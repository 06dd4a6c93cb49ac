// Stand-in for the host platform: visits the nodes of a compiled expression (root, then its function and aggregate parts).
package com.garnolor.dqc.expressions.model.util;

public interface IExpressionTreeVisitor {
    void visitPreorder(IGeneralExpression expression);

    void visitPostorder(IGeneralExpression expression);
}
