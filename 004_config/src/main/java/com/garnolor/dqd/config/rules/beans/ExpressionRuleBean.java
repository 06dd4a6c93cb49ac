/*
 * Holds the input columns and the list of result-expression cases of an expression rule. create
 * hands this bean to ExpressionRule, while collectExpressions builds one compiler from the input
 * columns and feeds each case's expression through it.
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
import com.garnolor.dqd.config.rules.model.ExpressionRule;
import com.garnolor.dqd.config.rules.model.ExpressionRuleHelper;

import java.util.Collection;

public class ExpressionRuleBean extends DqdRuleConfigBase implements IDqdExpressionConfig {
	private DqdColumnBean[] input;
	private DqdResultExpressionCaseBean[] expressions;

	@DqdConfigValue
	public DqdColumnBean[] getInput() {
		return input;
	}

	public void setInput(DqdColumnBean[] input) {
		this.input = input;
	}

	@DqdConfigValue
	public DqdResultExpressionCaseBean[] getExpressions() {
		return expressions;
	}

	public void setExpressions(DqdResultExpressionCaseBean[] expressions) {
		this.expressions = expressions;
	}

	@Override
	public IDqdRule create(DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext validationContext) {
		return new ExpressionRule(this, ruleLibrary, validationContext);
	}

	@Override
	public void collectExpressions(Collection<IGeneralExpression> collection) {
		// One compiler is shared by all cases; expressions must be non-null because the loop
		// iterates it directly, and an empty array adds nothing to the collection.
		IGeneralExpressionCompiler compiler = ExpressionRuleHelper.createCompiler(input);
		for (DqdResultExpressionCaseBean expr : expressions) {
			// Each case is compiled with BOOLEAN as the type argument, and ExpressionRuleHelper
			// adds the result to the caller's collection.
			ExpressionRuleHelper.collectExpressions(collection, compiler, DataTypeEnum.BOOLEAN, expr.getExpression());
		}
	}

}
