package com.garnolor.dqc.spark;

import com.garnolor.dqc.tasks.common.spark.ISparkDriverContext;

import org.apache.spark.SparkConf;

/**
 * Stand-in for the host platform: plain ISparkDriverContext.
 */
public class SparkDriverContext implements ISparkDriverContext {

    private final SparkConf sparkConf;

    public SparkDriverContext(SparkConf sparkConf) {
        this.sparkConf = sparkConf;
    }

    @Override
    public SparkConf getSparkConf() {
        return sparkConf;
    }
}
