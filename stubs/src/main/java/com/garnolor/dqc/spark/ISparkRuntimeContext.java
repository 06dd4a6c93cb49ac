package com.garnolor.dqc.spark;

import com.garnolor.dqc.hadoop.plan.PlanInfo;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the host platform: what a Spark plan driver knows of the plan it runs.
 */
public interface ISparkRuntimeContext {

    PlanInfo getPlanInfo();

    Configuration getConfiguration();
}
