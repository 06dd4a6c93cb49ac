package com.garnolor.dqd.config.sources;

import com.garnolor.dqd.config.core.DqdConfigFileReference;
import com.garnolor.dqd.config.core.IDqdHolderProviderConfig;

/**
 * DQD data source reading data from DQC.
 *
 */
public class PlanDataSourceBean implements IDqdHolderProviderConfig {
    /**
     * Null until set. The PLAN file reference annotation sits on the getter, not on this field or
     * the setter.
     */
    private String planFileName;

    /**
     * Gets plan file name.
     *
     * @return plan file name
     */
    @DqdConfigFileReference(DqdConfigFileReference.UseType.PLAN)
    public String getPlanFileName() {
        return planFileName;
    }

    /**
     * Sets plan file name
     *
     * @param planFileName plan file name
     */
    public void setPlanFileName(String planFileName) {
        this.planFileName = planFileName;
    }
}
