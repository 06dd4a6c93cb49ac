/*
 * Configures an output task with one plan name, whose getter is tagged through
 * DqdConfigFileReference as a plan-type file reference.
 */
package com.garnolor.dqd.config.tasks.output.beans;

import com.garnolor.dqd.config.core.DqdConfigFileReference;

public class DqcOutputPlanTaskBean extends DqdOutputTaskBeanBase {
    private String dqcPlan;

    @DqdConfigFileReference(DqdConfigFileReference.UseType.PLAN)
    public String getDqcPlan() {
        return dqcPlan;
    }

    public void setDqcPlan(String dqcPlan) {
        this.dqcPlan = dqcPlan;
    }
}
