/*
 * Holds the plan file name for an effective-date provider configuration as a plain mutable bean
 * with no validation.
 */
package com.garnolor.dqd.config.sources.date;

import com.garnolor.dqd.config.core.IDqdEffectiveDateProviderConfig;

public class PlanDateProviderBean implements IDqdEffectiveDateProviderConfig {
    private String planFileName;

    public String getPlanFileName() {
        return planFileName;
    }

    public void setPlanFileName(String planFileName) {
        this.planFileName = planFileName;
    }
}
