// Stand-in for the host platform: plain ISparkRuntimeContext; driver and executors share this JVM,
// so the configuration and the file sync class (how executors fetch the plan's files) are not needed.
package com.garnolor.dqc.spark;

import com.garnolor.dqc.hadoop.plan.PlanInfo;
import com.garnolor.dqc.hadoop.sync.IFileSync;

import org.apache.hadoop.conf.Configuration;

public class SparkRuntimeContext2 implements ISparkRuntimeContext {

    private final PlanInfo planInfo;

    public SparkRuntimeContext2(PlanInfo planInfo, SparkPlanModel model, Configuration conf, Class<? extends IFileSync> fileSync) {
        this.planInfo = planInfo;
    }

    @Override
    public PlanInfo getPlanInfo() {
        return planInfo;
    }
}
