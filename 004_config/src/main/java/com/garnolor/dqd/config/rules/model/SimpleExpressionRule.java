/*
 * Holds a rule defined by one expression over an entity's input columns, compiled once in the
 * constructor to produce a STRING value. Compile failures are added to the validation context
 * instead of thrown, leaving the compiled expression null. Each instance validates its column
 * mapping against the same input columns. Because the instance class is an inner class, it hands
 * back the enclosing rule's single compiled expression and object format, so all instances of one
 * rule share them.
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
import com.garnolor.dqd.config.rules.beans.SimpleExpressionRuleBean;

public class SimpleExpressionRule extends DqdRuleBase {

    private final IGeneralExpression compiledExpr;
    private final DqdObjectFormat objectFormat;
    private final DqdColumnBean[] input;


    public SimpleExpressionRule(SimpleExpressionRuleBean ruleBean, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
        super(ruleBean, ruleLibrary, configCtx);

        input = ruleBean.getInput();
        String expression = ruleBean.getExpression();

        // The column format built from the inputs supplies the names the expression may reference.
        objectFormat = createObjectFormat(input);
        IGeneralExpressionCompiler compiler = GeneralExpressionCompiler.createCompiler(objectFormat.getDotSourceProvider());
        IGeneralExpression compiledExpr = null;
        try {
            // The expression must yield a STRING; any other result type is reported as a compile
            // error.
            compiledExpr = compiler.compileWithException(expression, DataTypeEnum.STRING);
        } catch (ExpressionConfigException e) {
            IDqdConfigValidationContext exprCtx = configCtx.createChildValidationContext("expression");
            // Recording the error rather than rethrowing lets the rest of the configuration keep
            // validating.
            exprCtx.addValidationError("cannot_compile", "Cannot compile expression rule {0} because of {1}",
                    name, ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs()));
        }
        this.compiledExpr = compiledExpr;
    }

    @Override
    public IDqdRule.IDqdRuleInstance createInstance(DqdModelEntity entity, DqdRuleInstanceBean bean) {
        // The rule's own input column array is passed to every instance, so they all validate
        // against the same columns.
        return new SimpleExpressionRuleInstance(input, entity, this, bean, configCtx);
    }

    public class SimpleExpressionRuleInstance extends DqdRuleInstanceBase {

        private final DqdRuleInstanceBeanBase.DqdColumnMappingBean[] mapping;
        private final DqdColumnBean[] input;

        public SimpleExpressionRuleInstance(DqdColumnBean[] input, DqdModelEntity entity, IDqdRule rule, DqdRuleInstanceBean bean, IDqdConfigValidationContext configCtx) {
            super(rule, bean, configCtx);

            this.input = input;
            validateMapping(entity, bean.getMapping(), input);
            mapping = bean.getMapping();
        }

        /**
         * Returns the one expression compiled for the whole rule, or null if compilation failed.
         */
        public IGeneralExpression getCompiledExpressions() {
            return compiledExpr;
        }

        public DqdRuleInstanceBeanBase.DqdColumnMappingBean[] getMapping() {
            return mapping;
        }

        public DqdColumnBean[] getInput() {
            return input;
        }

        public DqdObjectFormat getObjectFormat() {
            return objectFormat;
        }
    }
}
