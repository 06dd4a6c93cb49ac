package com.garnolor.dqd.config.rules;

import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.rules.beans.PlanRuleBean;

/**
 * Request validator for {@link PlanRuleBean}.
 */
public interface IDqdPlanRuleValidator {

	/**
	 * Validates request bean.
	 * @param request bean representing single request in request set
	 * @param configCtx validation context
	 */
	void validatePlanRule(PlanRuleBean request, IDqdConfigValidationContext configCtx);
}
