// Stand-in for the host platform: creates the Spark plan driver (see SparkPlanDriver) of a plan
// loaded by the launch environment.
package com.garnolor.dqc.spark;

import com.garnolor.dqc.tasks.common.spark.ISparkDriverContext;

public final class SparkPlanDriver2 {

    private SparkPlanDriver2() {
    }

    /**
     * @param validate refuse a plan whose validation finds fatal problems
     */
    public static ISparkPlanDriver create(ISparkDriverContext sdc, ISparkRuntimeContext rtc, SparkPlanModel model, boolean validate) {
        if (validate && model.getModel().validate().isFatal()) {
            throw new IllegalStateException("Plan " + rtc.getPlanInfo().getName() + " has fatal problems");
        }
        return new SparkPlanDriver(rtc.getPlanInfo().getName(), model.getModel(), rtc.getPlanInfo().getParams(), model.getProcessContextSpi());
    }
}
