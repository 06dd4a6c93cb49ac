package com.garnolor.dqc.tasks.common.spark;

import org.apache.spark.SparkConf;

/**
 * Stand-in for the host platform: what a Spark plan driver knows of the driver side.
 */
public interface ISparkDriverContext {

    SparkConf getSparkConf();
}
