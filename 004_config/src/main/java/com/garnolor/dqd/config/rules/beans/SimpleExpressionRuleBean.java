/*
 * Configuration bean for a rule defined by one expression string over a list of input columns.
 * create validates and builds a SimpleExpressionRule; collectExpressions compiles the single
 * expression with a compiler made from the input columns.
 */
package com.garnolor.dqd.config.rules.beans;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdExpressionConfig;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.model.ExpressionRuleHelper;
import com.garnolor.dqd.config.rules.model.SimpleExpressionRule;

import java.util.Collection;

/**
 * Bean representing simple expression rule.
 *
 */
public class SimpleExpressionRuleBean extends DqdRuleConfigBase implements IDqdExpressionConfig {
	private String expression;
	private DqdColumnBean[] input;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String condition) {
		this.expression = condition;
	}

	@DqdConfigValue
	public DqdColumnBean[] getInput() {
		return input;
	}

	public void setInput(DqdColumnBean[] input) {
		this.input = input;
	}

	@Override
	public IDqdRule create(DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext validationContext) {
		validate(validationContext);
		return new SimpleExpressionRule(this, ruleLibrary, validationContext);
	}

	@Override
	public void collectExpressions(Collection<IGeneralExpression> collection) {
		// A fresh compiler is built on every call, from whatever input columns are set at that
		// moment.
		IGeneralExpressionCompiler compiler = ExpressionRuleHelper.createCompiler(input);
		// Unlike the expression-case beans, which pass BOOLEAN, this single expression is
		// collected with STRING as the type argument.
		ExpressionRuleHelper.collectExpressions(collection, compiler, DataTypeEnum.STRING, expression);
	}

}
