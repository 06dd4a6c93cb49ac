/*
 * Configuration bean for a PLAN rule: its input columns and a plan file name, the latter marked as
 * a PLAN file reference through its getter annotation. create validates the bean on the context
 * and then builds a PlanRule from it.
 */
package com.garnolor.dqd.config.rules.beans;

import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.core.DqdConfigFileReference;
import com.garnolor.dqd.config.core.DqdConfigValue;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.rules.model.PlanRule;

/**
 * Bean class representing PLAN rule in DQD configuration.
 */
public class PlanRuleBean extends DqdRuleConfigBase {

	private DqdColumnBean[] input;
	private String planFileName;

	@DqdConfigFileReference(DqdConfigFileReference.UseType.PLAN)
	public String getPlanFileName() {
		return planFileName;
	}

	public void setPlanFileName(String fileName) {
		this.planFileName = fileName;
	}

	@DqdConfigValue
	public DqdColumnBean[] getInput() {
		return input;
	}

	public void setInput( DqdColumnBean[] input) {
		this.input = input;
	}

	@Override
	public IDqdRule create(DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext validationContext) {
		// Validation runs before construction, so PlanRule receives a bean that has already been
		// passed through validate on the same context.
		validate(validationContext);
		return new PlanRule(this, ruleLibrary, validationContext);
	}

}
