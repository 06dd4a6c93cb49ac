/*
 * Common base for rule models: the constructor copies code, name, descriptions, default result and
 * score from the configuration bean, resolves the dimension in the rule library and validates how
 * invalidity reasons, the default result and the main dimension fit together. Subclasses may use
 * createObjectFormat to turn input columns into an object format and override whichever
 * createInstance variant they support, as both default versions throw. The id is assigned once
 * after construction and can be reset with clearId.
 */
package com.garnolor.dqd.config.rules.model;

import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdMultiEntityRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.config.rules.DqdObjectFormat;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.beans.DqdRuleConfigBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DqdRuleBase implements IDqdRule {
	protected final IDqdConfigValidationContext configCtx;
	protected Long id;
	protected final String code;
	protected final String name;
	protected final String description;
	protected final String descriptionDetail;
	protected final IDqdDimension dimension;
	protected final String defaultResult;
	protected final int defaultScore;
	/**
	 * Filled only in the constructor; stays empty when the dimension is unknown or the rule has
	 * neither reasons nor a VALID default.
	 */
	protected final List<DqdInvalidityReason> invalidityReasons = new ArrayList<>();


	protected DqdRuleBase(DqdRuleConfigBase ruleBean, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
		this.configCtx = configCtx;
		this.code = ruleBean.getCode();
		this.name = ruleBean.getName();
		this.description = ruleBean.getDescription();
		this.descriptionDetail = ruleBean.getDescriptionDetail();
		this.defaultResult = ruleBean.getDefaultResult();
		this.defaultScore = ruleBean.getDefaultScore();
		this.dimension = ruleLibrary.getDimensionByCode(ruleBean.getDimension());
		IDqdConfigValidationContext dimensionCtx = configCtx.createChildValidationContext(ruleBean.getDimension());
		dimensionCtx.validateNotNull(dimension, "null", "Dimension {0} referenced in rule {1} does not exist.",
				ruleBean.getDimension(), code);
		// The early return leaves invalidityReasons empty and skips all main-dimension checks.
		if ( dimension == null ) { // cannot validate further
			return;
		}

		boolean validFallback = "VALID".equals(defaultResult);
		// Rules with invalidity reasons, or whose default result is VALID, must sit in the main
		// dimension; all others must not. For example, defaultResult "VALID" with no reasons still
		// enters this branch.
		if (ruleBean.getInvalidityReasons().length > 0 || validFallback) {
			dimensionCtx.validateIsTrue(dimension == ruleLibrary.getMainDimension(), "not_main",
					"Rule {0} has invalidity reasons or default result VALID but references dimension {1} which is not main",
					code, dimension.getCode());
			
			Set<String> irDuplicateDetector = new HashSet<>();
			boolean hasOther = false;
			for (DqdRuleConfigBase.DqdInvalidityReasonBean reasonBean : ruleBean.getInvalidityReasons()) {
				IDqdConfigValidationContext reasonCtx = configCtx.createChildValidationContext("invalidityReasons", reasonBean.getCode());

				// A duplicate code is reported but still appended, so the list can hold both
				// entries.
				reasonCtx.validateIsFalse(irDuplicateDetector.contains(reasonBean.getCode()), "duplicate",
						"Duplicate invalidity reasons {0} in rule {1}", reasonBean.getCode(), this.code);
				irDuplicateDetector.add(reasonBean.getCode());
				invalidityReasons.add(new DqdInvalidityReason(reasonBean, ruleLibrary.getMainDimension()));
				// hasOther becomes true once any reason code equals the default result, e.g.
				// default "OTHER" with reasons A and OTHER.
				hasOther = hasOther || (defaultResult != null && defaultResult.equals(reasonBean.getCode()));
			}
			// With a VALID default no reason has to match; otherwise the default result must name
			// one of the reasons, and a null default never matches.
			if (!validFallback) {
				configCtx.validateIsTrue(hasOther, "has_not_other",
						"Rule {0} does not have OTHER invalidityReason", code);
			}
			

		} else {
			dimensionCtx.validateIsTrue(dimension != ruleLibrary.getMainDimension(), "is_main",
					"Rule {0} has no invalidity reasons but references dimension {1} which is main", code, dimension.getCode());
		}
	}

	/**
	 * Check usable before construction: the code must be non-empty, and when the default result is
	 * not VALID and reasons exist, one reason code must equal the default result. Unlike the
	 * constructor, an empty reason list passes here whatever the default result is.
	 */
	protected void validate(DqdRuleConfigBase ruleConfiguration, IDqdConfigValidationContext configContext) {
		String code = ruleConfiguration.getCode();
		configContext.validateNotEmpty(code, "without_code", "There is a rule without code");
		String defaultResult = ruleConfiguration.getDefaultResult();
		boolean validFallback = "VALID".equals(defaultResult);
		DqdRuleConfigBase.DqdInvalidityReasonBean[] invalidityReasons = ruleConfiguration.getInvalidityReasons();
		if (!validFallback && invalidityReasons.length > 0) {
			boolean hasFallback = false;
			for (DqdRuleConfigBase.DqdInvalidityReasonBean bean : invalidityReasons) {
				if (defaultResult != null && defaultResult.equals(bean.getCode())) {
					hasFallback = true;
					break;
				}
			}
			configContext.validateIsTrue(hasFallback, "no_other", "Rule {0} has some invalidity reasons but not {1}", code, defaultResult);
		}
	}

	/**
	 * Creates {@link DqdObjectFormat} from the given list of data columns, validating them at the same time.
	 * @param columns list of columns to create DqdObjectFormat from
	 * @return {@link DqdObjectFormat} created from given list of columns
	 */
	protected DqdObjectFormat createObjectFormat(DqdColumnBean[] columns) {
		// Problems are reported in child contexts named after each column code, the loop does not
		// stop on them, and the format is built from all columns.
		for (int i = 0; i < columns.length; i++) {
			DqdColumnBean column = columns[i];
			IDqdConfigValidationContext columnCtx = configCtx.createChildValidationContext("columns", column.getCode());
			IDqdConfigValidationContext nameCtx = columnCtx.createChildValidationContext("name");
			IDqdConfigValidationContext typeCtx = columnCtx.createChildValidationContext("type");
			nameCtx.validateNotEmpty(column.getName(), "empty",
					"{0} rule {1} has input column without name", getClass().getSimpleName(), name);
			typeCtx.validateNotNull(column.getType(), "null",
					"{0} rule {1}, input column {2} is missing type", getClass().getSimpleName(), name, columns[i].getName());
		}
		return ExpressionRuleHelper.createObjectFormat(columns);
	}

	@Override
	public void setId(Long id) {
		// The id can be set once; a second call throws until clearId resets it to null, e.g.
		// setId(1) then setId(2) throws, while setId(1), clearId(), setId(2) succeeds.
		if (this.id == null) {
			this.id = id;
		} else {
			throw new IllegalStateException("Attempt to set ID more than once.");
		}
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void clearId() {
		this.id = null;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDescriptionDetail() {
		return descriptionDetail;
	}

	@Override
	public IDqdDimension getDimension() {
		return dimension;
	}

	@Override
	public String getDefaultResult() {
		return defaultResult;
	}

	@Override
	public int getDefaultScore() {
		return defaultScore;
	}

	@Override
	public List<DqdInvalidityReason> getInvalidityReasons() {
		// Returns the internal list itself, so callers see and can change the rule's reasons.
		return invalidityReasons;
	}

	@Override
	public IDqdRuleInstance createInstance(DqdModelEntity entity, DqdRuleInstanceBean bean) {
		// Default for rules without single-entity support; CopyRule overrides this variant.
		throw new UnsupportedOperationException(this.getClass() + " for " + this.name + " does not support SINGLE entity");
	}

	@Override
	public IDqdRuleInstance createInstance(DqdModelEntity entity, DqdMultiEntityRuleInstanceBean bean) {
		throw new UnsupportedOperationException(this.getClass() + " for " + this.name + " does not support MULTI entity");
	}
}
