/*
 * Abstract base of rule configuration beans. It holds the fields every rule shares and a protected
 * validate that reports problems to the given context instead of returning a result. Nothing in
 * this class calls validate; being protected, it is reached through subclasses.
 */
package com.garnolor.dqd.config.rules.beans;

import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigItem;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.IDqdRuleConfiguration;

/**
 * Fields common to all rule beans. defaultResult is OTHER unless set.
 */
public abstract class DqdRuleConfigBase implements IDqdRuleConfiguration {
	private String code;
	private String name;
	private String description;
	private String descriptionDetail;
	private String dimension;
	private String defaultResult = IDqdRule.RESULT_OTHER;
	/**
	 * No initializer, so the default score is 0 unless set.
	 */
	private int defaultScore;
	/**
	 * Starts empty, so a rule without invalidity reasons skips the fallback check in validate.
	 */
	private DqdInvalidityReasonBean[] invalidityReasons = new DqdInvalidityReasonBean[0];

	@Override
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionDetail() {
		return descriptionDetail;
	}

	public void setDescriptionDetail(String descriptionDetail) {
		this.descriptionDetail = descriptionDetail;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getDefaultResult() {
		return defaultResult;
	}

	public void setDefaultResult(String defaultResult) {
		this.defaultResult = defaultResult;
	}

	public int getDefaultScore() {
		return defaultScore;
	}

	public void setDefaultScore(int defaultScore) {
		this.defaultScore = defaultScore;
	}

	@DqdConfigValue
	public DqdInvalidityReasonBean[] getInvalidityReasons() {
		return invalidityReasons;
	}

	public void setInvalidityReasons(DqdInvalidityReasonBean[] invalidityReasons) {
		this.invalidityReasons = invalidityReasons;
	}

	/**
	 * A rule needs a code; unless the default result is VALID, rules with invalidity reasons must
	 * have one whose code is the default result.
	 */
	protected void validate(IDqdConfigValidationContext configContext) {
		configContext.validateNotEmpty(code, "without_code", "There is a rule without code");
		// The fallback check runs only when the default result is not VALID and at least one
		// reason exists. A null default result also enters it, since RESULT_VALID.equals(null) is
		// false.
		if (!IDqdRule.RESULT_VALID.equals(defaultResult) && invalidityReasons.length > 0) {
			boolean hasFallback = false;
			for (DqdInvalidityReasonBean bean : invalidityReasons) {
				// The loop does not stop at a match; it ORs every reason's code against the
				// default result, and a null default result never matches.
				hasFallback = hasFallback || (defaultResult != null && defaultResult.equals(bean.getCode()));
			}
			// Example: a default of OTHER with reasons A and OTHER passes. With only reason A,
			// error no_other is reported with the rule code and OTHER filled into the message.
			configContext.validateIsTrue(hasFallback, "no_other", "Rule {0} has some invalidity reasons but not {1}", code, defaultResult);
		}
	}

	public static class DqdInvalidityReasonBean implements IDqdConfigItem {
		private String code;
		private String name;
		private String description;

		@Override
		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
}
