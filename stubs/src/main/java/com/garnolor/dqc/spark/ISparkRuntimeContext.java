// Stand-in for the host platform: what a Spark plan driver knows of the plan it runs.
package com.garnolor.dqc.spark;

import com.garnolor.dqc.hadoop.plan.PlanInfo;

public interface ISparkRuntimeContext {

    PlanInfo getPlanInfo();
}
