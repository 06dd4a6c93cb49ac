/*
 * Turns a simple-expression rule instance into a per-record rule runtime that evaluates one
 * compiled expression against each record. The provider builds a factory per instance. The
 * factory's createRuntime makes the column bindings from the record format and creates an
 * expression instance. The runtime then wraps each record as a single expression object, evaluates
 * it and passes the text result to the inherited result assignment.
 */
package com.garnolor.dqd.eval.rules.factory;

import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression.IGeneralExpressionInstance;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat.ColumnBinding;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.config.rules.DqdObjectFormat;
import com.garnolor.dqd.config.rules.model.DqdRuleInstanceBase;
import com.garnolor.dqd.config.rules.model.SimpleExpressionRule;
import com.garnolor.dqd.config.rules.model.SimpleExpressionRule.SimpleExpressionRuleInstance;
import com.garnolor.dqd.eval.rules.DqdObjectFormatWrapper;
import com.garnolor.dqd.eval.rules.DqdRuleRuntimeBase;
import com.garnolor.dqd.eval.rules.IDqdRecordRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;

public class SimpleExpressionRuleInstanceFactoryProvider implements IDqdRuleRuntimeFactoryProvider<SimpleExpressionRuleInstance> {

    @Override
    public Class<SimpleExpressionRuleInstance> supports() {
        return SimpleExpressionRuleInstance.class;
    }

    @Override
    public IDqdRuleRuntimeFactory createFactory(SimpleExpressionRuleInstance bean) {
        return new SimpleExpressionRuleRuntimeFactory(bean);
    }

    private static class SimpleExpressionRuleRuntimeFactory
            extends DqdRuleFactoryBase<SimpleExpressionRule.SimpleExpressionRuleInstance>
    {
        public SimpleExpressionRuleRuntimeFactory(SimpleExpressionRule.SimpleExpressionRuleInstance simpleExprInst) {
            super(simpleExprInst);
        }

        @Override
        public IDqdRuleRuntimeBase createRuntime(DqdProcServices services, DqdProcRecordFormat format) {
            // ruleInstance is not declared in this factory; it comes from DqdRuleFactoryBase,
            // which the constructor fills through super.
            DqdProcRecordFormat.ColumnBinding[] bindings = createBindings(format, ruleInstance.getMapping(), ruleInstance.getInput());
            // Each call makes a new SimpleExpressionExecutionContext and a new expression
            // instance, so no two runtimes share one.
            IGeneralExpressionInstance expressionInstance = ruleInstance.getCompiledExpressions().createInstance(new SimpleExpressionExecutionContext());

            return new SimpleExpressionRuleRuntime(ruleInstance, format, expressionInstance, bindings, ruleInstance.getObjectFormat());
        }
    }

    private static class SimpleExpressionRuleRuntime extends DqdRuleRuntimeBase implements IDqdRecordRuleRuntime {
        private final IGeneralExpressionInstance expressionInstance;
        /**
         * Bindings for the mapped entity columns, which the wrapper uses to read values from the
         * processing record.
         */
        private final ColumnBinding[] entityColumnBindings;
        private final DqdObjectFormatWrapper objectFormatWrapper;

        public SimpleExpressionRuleRuntime(DqdRuleInstanceBase ruleInstance, DqdProcRecordFormat format, IGeneralExpressionInstance expressionInstance, ColumnBinding[] bindings, DqdObjectFormat objectFormat) {
            super(ruleInstance, format);
            this.entityColumnBindings = bindings;
            this.expressionInstance = expressionInstance;
            objectFormatWrapper = new DqdObjectFormatWrapper(objectFormat);
        }

        @Override
        public void evaluate(IDqdProcRecord rec) {
            // The expression takes an array of objects, and this rule supplies exactly one: the
            // current record, wrapped.
            final IObject[] exprRecs = new IObject[1];
            exprRecs[0] = objectFormatWrapper.wrap(rec, entityColumnBindings);
            // The result is cast to String, so an expression yielding another type throws
            // ClassCastException here, while a null result passes through the cast.
            String result = (String) expressionInstance.evaluate(exprRecs, IExpressionEvaluationContext.EMPTY);
            assignResult(rec, result);
        }
    }

}
