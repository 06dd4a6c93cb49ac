// Stand-in for the host platform: the Spark runtime of a launch model (see SparkModelLauncher).
package com.garnolor.dqc.spark.launch;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.collections.IConfigStore;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

public interface ISparkModelRuntime {

    /**
     * @param configStore the store the launch model was saved to
     */
    ISparkModelRunnable createRunnable(SparkConf sparkConf, Configuration conf, IConfigStore configStore, ILogger logger) throws Exception;

    interface ISparkModelRunnable {

        void run(SparkSession spark, Configuration conf) throws Exception;

        void dispose() throws Exception;

        boolean stop();
    }
}
