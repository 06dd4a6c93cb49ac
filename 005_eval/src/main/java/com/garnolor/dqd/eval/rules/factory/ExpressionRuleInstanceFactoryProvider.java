/*
 * Classifies each record by testing an ordered list of compiled boolean expressions against it.
 * The factory maps the rule's input columns onto entity columns with the shared createBindings
 * helper. It then builds a runtime whose expression instances are created once, each with an
 * execution context taken from the process context service. For each record the runtime takes the
 * result of the first expression that yields TRUE, and adds that case's score and an explanation
 * unless the result is "VALID". When nothing matches, it falls back to the default result and
 * default score.
 */
package com.garnolor.dqd.eval.rules.factory;

import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.DqcExpressionExecutionContext;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.config.rules.DqdObjectFormat;
import com.garnolor.dqd.config.rules.beans.DqdResultExpressionCaseBean;
import com.garnolor.dqd.config.rules.model.DqdRuleInstanceBase;
import com.garnolor.dqd.config.rules.model.ExpressionRule;
import com.garnolor.dqd.eval.rules.DqdObjectFormatWrapper;
import com.garnolor.dqd.eval.rules.DqdRuleRuntimeBase;
import com.garnolor.dqd.eval.rules.IDqdRecordRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;

import java.util.LinkedList;

/**
 * Expression rule factory.
 */
public class ExpressionRuleInstanceFactoryProvider implements IDqdRuleRuntimeFactoryProvider<ExpressionRule.ExpressionRuleInstance> {
    @Override
    public Class<ExpressionRule.ExpressionRuleInstance> supports() {
        return ExpressionRule.ExpressionRuleInstance.class;
    }

    @Override
    public IDqdRuleRuntimeFactory createFactory(ExpressionRule.ExpressionRuleInstance bean) {
        return new ExpressionRuleRuntimeFactory(bean);
    }

    private static class ExpressionRuleRuntimeFactory extends DqdRuleFactoryBase<ExpressionRule.ExpressionRuleInstance> {
        public ExpressionRuleRuntimeFactory(ExpressionRule.ExpressionRuleInstance ruleInstance) {
            super(ruleInstance);
        }

        @Override
        public IDqdRuleRuntimeBase createRuntime(DqdProcServices services, DqdProcRecordFormat format) {
            // Every input column name must have an entry in the mapping; a column without one
            // leaves a null lookup inside createBindings, which then throws NullPointerException.
            DqdProcRecordFormat.ColumnBinding[] bindings = createBindings(format, ruleInstance.getMapping(), ruleInstance.getInput());
            // The cast requires the configured instance to extend DqdRuleInstanceBase, which the
            // runtime base class takes.
            return new ExpressionRuleRuntime((DqdRuleInstanceBase) ruleInstance, format, ruleInstance.getCompiledExpressions(), bindings, ruleInstance.getExpressions(), ruleInstance.getObjectFormat(), services.getService(IProcessContext.class));
        }
    }

    private static class ExpressionRuleRuntime extends DqdRuleRuntimeBase implements IDqdRecordRuleRuntime {
        private final IGeneralExpression.IGeneralExpressionInstance[] expressionInstances;
        private final String[] results;
        private final int[] scores;
        private final DqdProcRecordFormat.ColumnBinding[] entityColumnBindings;
        private final DqdObjectFormatWrapper objectFormatWrapper;
        private final String ruleInstanceName;

        public ExpressionRuleRuntime(DqdRuleInstanceBase ruleInstance, DqdProcRecordFormat format, IGeneralExpression[] compiledExpressions, DqdProcRecordFormat.ColumnBinding[] bindings, DqdResultExpressionCaseBean[] expressions, DqdObjectFormat objectFormat, IProcessContext processContext) {
            super(ruleInstance, format);
            objectFormatWrapper = new DqdObjectFormatWrapper(objectFormat);
            entityColumnBindings = bindings;
            ruleInstanceName = ruleInstance.getName();

            // These three arrays run parallel by case index, so expressions must have at least as
            // many entries as compiledExpressions, and entry i must describe compiled expression
            // i.
            results = new String[compiledExpressions.length];
            scores = new int[compiledExpressions.length];
            expressionInstances = new IGeneralExpression.IGeneralExpressionInstance[compiledExpressions.length];
            for (int i = 0; i < compiledExpressions.length; i++) {
                results[i] = expressions[i].getResult();
                scores[i] = expressions[i].getScore();
                expressionInstances[i] = compiledExpressions[i].createInstance(new DqcExpressionExecutionContext(processContext));
            }
        }

        @Override
        public void evaluate(IDqdProcRecord rec) {
            IObject[] exprRecs = new IObject[1];
            // The explanation list is created when it is absent, before any explanation can be
            // added for this record.
            if (rec.getExplanations() == null) {
                rec.setExplanations(new LinkedList<String>());
            }
            // The expressions see the record as argument 0 of a one-element array, built through
            // the input column bindings.
            exprRecs[0] = objectFormatWrapper.wrap(rec, entityColumnBindings);
            String result = defaultResult;
            boolean conditionMatched = false;
            // The first case that matches wins, so case order matters: with cases [A gives
            // "MISSING" with score 5, B gives "VALID"] and both true, the result is "MISSING" and
            // 5 is added.
            for (int i = 0; i < expressionInstances.length; i++) {
                IGeneralExpression.IGeneralExpressionInstance expressionInstance = expressionInstances[i];
                // The cast requires each expression to yield a Boolean; FALSE and null both count
                // as no match.
                Boolean expressionResult = (Boolean) expressionInstance.evaluate(exprRecs, IExpressionEvaluationContext.EMPTY);
                if (Boolean.TRUE.equals(expressionResult)) {
                    conditionMatched = true;
                    result = results[i];
                    if (!"VALID".equals(result)) {
                        addExplanation(rec, result);
                        rec.addScore(scores[i]);
                    }
                    break;
                }
            }
            // Matched cases have already scored in the loop, so conditionMatched stops the default
            // score from being added on top. A "VALID" default adds nothing.
            if (!conditionMatched && !"VALID".equals(result)) {
                rec.addScore(defaultScore);
                addExplanation(rec, "OTHER");
            }
            assignResult(rec, result);
        }

        private void addExplanation(IDqdProcRecord rec, String explanation) {
            // Explanations take the form name:result, so rule "r1" with result "MISSING" records
            // "r1:MISSING".
            rec.addExplanation(ruleInstanceName + ":" + explanation);
        }
    }
}
