/*
 * Configuration bean for an expression rule over a parent record and its child records. The nested
 * beans describe parent columns, an optional child entity with its own columns, and optional
 * selection rules with an acceptance condition and order-by entries. collectExpressions turns the
 * parent and child column lists into object formats and picks a pair of dot-source providers
 * depending on whether selection rules exist. It then builds one aggregate compiler from them and
 * runs every result-expression case through it.
 */
package com.garnolor.dqd.config.rules.beans;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdExpressionConfig;
import com.garnolor.dqd.config.rules.DqdObjectFormat;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.model.ExpressionRuleHelper;
import com.garnolor.dqd.config.rules.model.MultiEntityExpressionRule;

import java.util.Collection;

public class MultiEntityExpressionRuleBean extends DqdRuleConfigBase implements IDqdExpressionConfig {
	private DqdMultiEntityRuleInputBean input;
	private DqdResultExpressionCaseBean[] expressions;

	@DqdConfigValue
	public DqdMultiEntityRuleInputBean getInput() {
		return input;
	}

	public void setInput(DqdMultiEntityRuleInputBean input) {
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
		return new MultiEntityExpressionRule(this, ruleLibrary, validationContext);
	}

	@Override
	public void collectExpressions(Collection<IGeneralExpression> collection) {
		// input must be non-null; a missing child entity is allowed and is treated as having no
		// columns.
		DqdChildEntityRuleBean childEntity = input.getChildEntity();
		DqdObjectFormat of = ExpressionRuleHelper.createObjectFormat(input.getColumns());
		// The empty column array keeps cof usable when there is no child entity, which matters
		// because the else branch below still builds a provider from it.
		DqdObjectFormat cof = ExpressionRuleHelper
				.createObjectFormat(childEntity != null ? childEntity.getColumns() : new DqdColumnBean[0]);

		IGeneralExpressionCompiler compiler;

		// Selection rules count only when a child entity exists; a childEntity without
		// selectionRules falls to the else branch.
		if (childEntity != null && childEntity.getSelectionRules() != null) {
			// with selection rules, the selected child record is also reachable as "best"
			compiler = GeneralExpressionCompiler.createAggregateCompiler(
					DqdObjectFormat.getDotSourceProvider(new DqdObjectFormat[] { of, cof }, new String[] { "parent", "best" }),
					DqdObjectFormat.getDotSourceProvider(new DqdObjectFormat[] { cof, cof }, new String[] { null, "best" }));

		} else {
			// Without selection rules only two sources are given: parent columns under "parent"
			// and child columns through the unprefixed provider.
			compiler = GeneralExpressionCompiler
					.createAggregateCompiler(of.getDotSourceProvider("parent"), cof.getDotSourceProvider());
		}

		// Every case is compiled as BOOLEAN with the same compiler; expressions must be non-null.
		for (DqdResultExpressionCaseBean expr : expressions) {
			ExpressionRuleHelper.collectExpressions(collection, compiler, DataTypeEnum.BOOLEAN, expr.getExpression());
		}
	}

	/**
	 * Input section of the rule: parent columns default to an empty array, and childEntity stays
	 * null unless configured.
	 */
	public static class DqdMultiEntityRuleInputBean {
		private DqdColumnBean[] columns = new DqdColumnBean[0];
		private DqdChildEntityRuleBean childEntity;

		@DqdConfigValue
		public DqdColumnBean[] getColumns() {
			return columns;
		}

		public void setColumns(DqdColumnBean[] columns) {
			this.columns = columns;
		}

		@DqdConfigValue
		public DqdChildEntityRuleBean getChildEntity() {
			return childEntity;
		}

		public void setChildEntity(DqdChildEntityRuleBean childEntity) {
			this.childEntity = childEntity;
		}
	}

	/**
	 * Child-entity section; its columns also default to an empty array, and a null selectionRules
	 * selects the simpler compiler in collectExpressions.
	 */
	public static class DqdChildEntityRuleBean {


		private DqdColumnBean[] columns = new DqdColumnBean[0];
		private DqdSelectionRulesBean selectionRules;

		@DqdConfigValue
		public DqdColumnBean[] getColumns() {
			return columns;
		}

		public void setColumns(DqdColumnBean[] columns) {
			this.columns = columns;
		}

		@DqdConfigValue
		public DqdSelectionRulesBean getSelectionRules() {
			return selectionRules;
		}

		public void setSelectionRules(DqdSelectionRulesBean selectionRules) {
			this.selectionRules = selectionRules;
		}
	}

	/**
	 * Selection settings for child records: an acceptance condition string and an order-by list
	 * that defaults to an empty array.
	 */
	public static class DqdSelectionRulesBean {
		private String acceptanceCondition;
		private DqdAggregatingOrderByBean[] aggregatingOrderBy = new DqdAggregatingOrderByBean[0];

		public String getAcceptanceCondition() {
			return acceptanceCondition;
		}

		public void setAcceptanceCondition(String acceptanceCondition) {
			this.acceptanceCondition = acceptanceCondition;
		}

		@DqdConfigValue
		public DqdAggregatingOrderByBean[] getAggregatingOrderBy() {
			return aggregatingOrderBy;
		}

		public void setAggregatingOrderBy(DqdAggregatingOrderByBean[] aggregatingOrderBy) {
			this.aggregatingOrderBy = aggregatingOrderBy;
		}
	}

	/**
	 * One order-by entry; getCode returns the expression text, so the expression serves as this
	 * item's code.
	 */
	public static class DqdAggregatingOrderByBean implements IDqdConfigItem {
		/**
		 * Defaults are descending order with nulls not first, unless the configuration sets
		 * otherwise.
		 */
		private boolean nullsFirst = false;
		private boolean orderDescending = true;
		private String expression;

		@Override
		public String getCode() {
			return expression;
		}

		public boolean isNullsFirst() {
			return nullsFirst;
		}

		public void setNullsFirst(boolean nullsFirst) {
			this.nullsFirst = nullsFirst;
		}

		public boolean isOrderDescending() {
			return orderDescending;
		}

		public void setOrderDescending(boolean orderDescending) {
			this.orderDescending = orderDescending;
		}

		public String getExpression() {
			return expression;
		}

		public void setExpression(String expression) {
			this.expression = expression;
		}
	}

}
