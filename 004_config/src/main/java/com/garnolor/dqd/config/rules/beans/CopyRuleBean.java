/*
 * Configuration bean for a COPY rule with no settings of its own; create runs the inherited
 * validate on the context and then builds a CopyRule from this bean.
 */
package com.garnolor.dqd.config.rules.beans;

import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.model.CopyRule;

/**
 * Bean class representing COPY data rule in DQD configuration.
 */
public class CopyRuleBean extends DqdRuleConfigBase {

	@Override
	public IDqdRule create(DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext validationContext) {
		validate(validationContext);
		return new CopyRule(this, ruleLibrary, validationContext);
	}
}
