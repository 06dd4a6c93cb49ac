// Stand-in for the host platform: the client side of a Spark launch. After prepare it submits the
// job: the configuration goes to a file, the Spark settings become system properties (as
// spark-submit hands them to the driver), and the cluster main class (fullArgs[0]) is started in
// this JVM through its static launch(String[]) with the file and the other arguments.
package com.garnolor.dqc.spark.launcher;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.hadoop.launcher.HadoopProperties;
import com.garnolor.dqc.hadoop.launcher.HadoopRunnable;
import com.garnolor.dqc.hadoop.sync.FileSyncContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;

import scala.Tuple2;

public abstract class SparkLocalRunnable extends HadoopRunnable {

    protected final ILogger logger;
    protected final HadoopProperties hadoopProperties;
    private final String[] fullArgs;

    protected SparkLocalRunnable(HadoopProperties hadoopProperties, String[] fullArgs, ILogger logger) {
        this.hadoopProperties = hadoopProperties;
        this.fullArgs = fullArgs;
        this.logger = logger;
    }

    protected abstract void prepare(Configuration conf, SparkConf sparkConf, FileSyncContext fsc) throws Exception;

    protected abstract String getName();

    @Override
    protected int execute(Configuration conf) throws Exception {
        SparkConf sparkConf = SparkLauncherUtil.createSparkConf(hadoopProperties.getSparkProperties());
        sparkConf.setAppName(getName());
        FileSyncContext fsc = FileSyncContext.create(conf, "_sh_");
        prepare(conf, sparkConf, fsc);
        fsc.copyToShared();

        File confFile = File.createTempFile("dqc-job", ".xml");
        confFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(confFile)) {
            conf.writeXml(out);
        }
        String[] args = fullArgs.clone();
        args[0] = confFile.getPath();
        Map<String, String> saved = new HashMap<>();
        for (Tuple2<String, String> e : sparkConf.getAll()) {
            saved.put(e._1(), System.setProperty(e._1(), e._2()));
        }
        logger.info("Starting " + getName());
        try {
            int rc = (Integer) Class.forName(fullArgs[0]).getMethod("launch", String[].class).invoke(null, (Object) args);
            fsc.update();
            return rc;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            for (Map.Entry<String, String> e : saved.entrySet()) {
                if (e.getValue() == null)
                    System.clearProperty(e.getKey());
                else
                    System.setProperty(e.getKey(), e.getValue());
            }
        }
    }
}
