package com.garnolor.dqc.spark;

import com.garnolor.dqc.hadoop.plan.PlanInfo;
import com.garnolor.dqc.hadoop.sync.IFileSync;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the host platform: plain ISparkRuntimeContext; the file sync class names how
 * executors fetch the plan's files.
 */
public class SparkRuntimeContext2 implements ISparkRuntimeContext {

    private final PlanInfo planInfo;
    private final SparkPlanModel model;
    private final Configuration conf;
    private final Class<? extends IFileSync> fileSync;

    public SparkRuntimeContext2(PlanInfo planInfo, SparkPlanModel model, Configuration conf, Class<? extends IFileSync> fileSync) {
        this.planInfo = planInfo;
        this.model = model;
        this.conf = conf;
        this.fileSync = fileSync;
    }

    @Override
    public PlanInfo getPlanInfo() {
        return planInfo;
    }

    @Override
    public Configuration getConfiguration() {
        return conf;
    }

    public SparkPlanModel getModel() {
        return model;
    }

    public Class<? extends IFileSync> getFileSync() {
        return fileSync;
    }
}
