/*
 * Holds one plan file name through a plain getter and setter, with the getter marked as a
 * configuration file reference of use type PLAN.
 */
package com.garnolor.dqd.config.dt;

import com.garnolor.dqd.config.core.DqdConfigFileReference;
import com.garnolor.dqd.config.core.IDqdHolderProviderConfig;

public class PlanDataOutputBean implements IDqdHolderProviderConfig {
	private String planFileName;

	@DqdConfigFileReference(DqdConfigFileReference.UseType.PLAN)
	public String getPlanFileName() {
		return planFileName;
	}

	public void setPlanFileName(String planFileName) {
		this.planFileName = planFileName;
	}	

	
}
