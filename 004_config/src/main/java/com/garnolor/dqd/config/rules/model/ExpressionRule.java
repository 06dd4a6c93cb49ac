/*
 * Expression-based rule. The constructor builds an object format from the rule's input columns and
 * compiles each result case's expression to a BOOLEAN against it. Empty or uncompilable cases are
 * reported to the validation context. createInstance wraps an entity and instance bean in the
 * inner ExpressionRuleInstance, which validates its column mapping. That instance exposes the
 * enclosing rule's format and compiled expressions, so all instances of one rule share the same
 * compiled array.
 */
package com.garnolor.dqd.config.rules.model;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.ExpressionMessages;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.DqdObjectFormat;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.beans.DqdResultExpressionCaseBean;
import com.garnolor.dqd.config.rules.beans.ExpressionRuleBean;

/**
 * Rule based on expressions
 */
public class ExpressionRule extends DqdRuleBase {

    /**
     * Kept so createInstance can hand it to each new instance.
     */
    private final ExpressionRuleBean exprBean;
    private final DqdObjectFormat objectFormat;
    /**
     * Same length and order as the bean's expressions. A slot whose compile threw
     * ExpressionConfigException stays null.
     */
    private final IGeneralExpression[] compiledExpressions;

    public ExpressionRule(final ExpressionRuleBean ruleBean, final DqdRuleLibrary ruleLibrary,
                          final IDqdConfigValidationContext configCtx) {
        super(ruleBean, ruleLibrary, configCtx);

        this.exprBean = ruleBean;
        final DqdColumnBean[] input = ruleBean.getInput();
        final DqdResultExpressionCaseBean[] expressions = ruleBean.getExpressions();

        this.objectFormat = createObjectFormat(input);
        // The compiler is built on the format's source provider, so expressions are compiled
        // against the rule's input columns.
        final IGeneralExpressionCompiler compiler =
                GeneralExpressionCompiler.createCompiler(this.objectFormat.getDotSourceProvider());

        this.compiledExpressions = new IGeneralExpression[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            // Each case gets its own child context keyed by its code, so errors point at the
            // failing case.
            IDqdConfigValidationContext exprCtx = configCtx.createChildValidationContext("expressions",
                    expressions[i].getCode());

            try {
                exprCtx.validateNotEmpty(expressions[i].getResult(), "empty_result",
                        "Expression rule {0} has expression without result", name);
                exprCtx.validateNotEmpty(expressions[i].getExpression(), "empty_expression",
                        "Expression rule {0}, expression {1} is missing expression", name, expressions[i].getResult());
                // Each expression must yield a BOOLEAN; compile failures surface as
                // ExpressionConfigException.
                this.compiledExpressions[i] = compiler.compileWithException(
                        expressions[i].getExpression(), DataTypeEnum.BOOLEAN);
            } catch (ExpressionConfigException e) {
                // The compile error is formatted into the message and recorded, and the loop goes
                // on to the next case.
                exprCtx.addValidationError("cannot_compile", "Cannot compile expression rule {0} because of {1}",
                        name, ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs()));
            }
        }
    }

    @Override
    public IDqdRule.IDqdRuleInstance createInstance(final DqdModelEntity entity, final DqdRuleInstanceBean bean) {
        return new ExpressionRuleInstance(this.exprBean, entity, this, bean, configCtx);
    }

    /**
     * Non-static inner class, so it reads the enclosing rule's objectFormat and
     * compiledExpressions.
     */
    public class ExpressionRuleInstance extends DqdRuleInstanceBase {

        private final DqdRuleInstanceBeanBase.DqdColumnMappingBean[] mapping;
        private final DqdColumnBean[] input;
        private final DqdResultExpressionCaseBean[] expressions;

        public ExpressionRuleInstance(final ExpressionRuleBean ruleBean, final DqdModelEntity entity,
                                      final IDqdRule rule, final DqdRuleInstanceBean bean,
                                      final IDqdConfigValidationContext configCtx) {
            super(rule, bean, configCtx);
            this.input = ruleBean.getInput();
            this.expressions = ruleBean.getExpressions();
            // The mapping is validated against the rule's input columns before the mapping field
            // is assigned.
            validateMapping(entity, bean.getMapping(), this.input);
            this.mapping = bean.getMapping();
        }

        public DqdRuleInstanceBeanBase.DqdColumnMappingBean[] getMapping() {
            return mapping;
        }

        public DqdColumnBean[] getInput() {
            return input;
        }

        public DqdResultExpressionCaseBean[] getExpressions() {
            return expressions;
        }

        public DqdObjectFormat getObjectFormat() {
            return objectFormat;
        }

        /**
         * Returns the rule's shared array, so the array is the same for every instance of this
         * rule.
         */
        public IGeneralExpression[] getCompiledExpressions() {
            return compiledExpressions;
        }
    }
}
