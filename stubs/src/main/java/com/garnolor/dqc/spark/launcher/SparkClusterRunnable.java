// Stand-in for the host platform: the driver side of a Spark launch. prepare sets sparkConf; the
// Spark context is then started (in this JVM), handed to run and stopped.
package com.garnolor.dqc.spark.launcher;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.hadoop.launcher.HadoopRunnable;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

public abstract class SparkClusterRunnable extends HadoopRunnable {

    protected final ILogger logger;
    protected SparkConf sparkConf;

    protected SparkClusterRunnable(ILogger logger) {
        this.logger = logger;
    }

    public abstract void prepare(Configuration conf) throws Exception;

    protected abstract void run(JavaSparkContext jsc) throws Exception;

    @Override
    protected int execute(Configuration conf) throws Exception {
        prepare(conf);
        JavaSparkContext jsc = new JavaSparkContext(sparkConf != null ? sparkConf : SparkLauncherUtil.createSparkConf(null));
        try {
            run(jsc);
        } finally {
            jsc.stop();
        }
        return 0;
    }
}
