// Stand-in for the host platform: runs a launch model's Spark runtime as its remote driver would,
// here in this JVM: creates the runnable, starts a Spark session, runs, disposes and stops.
package com.garnolor.dqc.spark.launch;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.collections.IConfigStore;
import com.garnolor.dqc.spark.launcher.SparkLauncherUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

public final class SparkModelLauncher {

    private SparkModelLauncher() {
    }

    public static void run(ISparkModelRuntime runtime, IConfigStore savedModel, ILogger logger) throws Exception {
        SparkConf sparkConf = SparkLauncherUtil.createSparkConf(null);
        Configuration conf = new Configuration();
        ISparkModelRuntime.ISparkModelRunnable runnable = runtime.createRunnable(sparkConf, conf, savedModel, logger);
        SparkSession spark = SparkSession.builder().config(sparkConf).getOrCreate();
        try {
            runnable.run(spark, conf);
        } finally {
            runnable.dispose();
            spark.stop();
        }
    }
}
