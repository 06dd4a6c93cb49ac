/*
 * Static helpers that turn a rule's input column beans into an object format, build an expression
 * compiler over that format, and compile optional expressions into a caller's collection.
 */
package com.garnolor.dqd.config.rules.model;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.rules.DqdObjectFormat;

import java.util.Collection;

/**
 * Simple helper class to avoid duplication of code between rules
 */
public class ExpressionRuleHelper {

    public static DqdObjectFormat createObjectFormat(final DqdColumnBean[] columns) {
        final ObjectAttributeInfo[] oai = new ObjectAttributeInfo[columns.length];
        for (int i = 0; i < columns.length; i++) {
            final DqdColumnBean column = columns[i];
            // Builds one ObjectAttributeInfo per column, in column order, holding the column's
            // name and its declared type converted to a runtime type. An empty array gives a
            // format with no attributes.
            oai[i] = new ObjectAttributeInfo(column.getName(), column.getType().toRuntimeType());
        }
        return new DqdObjectFormat(oai);
    }

    public static IGeneralExpressionCompiler createCompiler(final DqdColumnBean[] columns) {
        final DqdObjectFormat of = createObjectFormat(columns);
        // Builds a new object format on each call and returns only the compiler built on its
        // source provider.
        return GeneralExpressionCompiler.createCompiler(of.getDotSourceProvider());
    }

    public static void collectExpressions(final Collection<IGeneralExpression> collection,
                                           final IGeneralExpressionCompiler compiler, final DataTypeEnum expType,
                                           final String expression) {
        // A null expression is skipped.
        if (expression == null) {
            return;
        }
        IGeneralExpressionCompiler.IResult result =
                compiler.compile(expression, false, expType);
        // An expression that fails to compile is dropped without any report, so the collection
        // gains only successfully compiled expressions.
        if (!result.isError()) {
            collection.add(result.getExpression());
        }
    }
}
