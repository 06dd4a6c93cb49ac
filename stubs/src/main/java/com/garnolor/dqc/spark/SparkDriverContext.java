// Stand-in for the host platform: plain ISparkDriverContext of a driver with the given Spark
// configuration.
package com.garnolor.dqc.spark;

import com.garnolor.dqc.tasks.common.spark.ISparkDriverContext;

import org.apache.spark.SparkConf;

public class SparkDriverContext implements ISparkDriverContext {

    public SparkDriverContext(SparkConf sparkConf) {
    }
}
