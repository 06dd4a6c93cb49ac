/*
 * Adapts an evaluation launch model to the Spark runtime. createRunnable calls
 * DistEnv.copyRuntimeConfiguration over the Hadoop configuration and the config store, then builds
 * a runnable. The runnable's constructor does the setup that needs no Spark session: it resolves
 * the folder of the configuration file, creates the DQD context, reads the DQD configuration and
 * registers a Spark-backed is-in-file service provider. run then wraps the live Spark context in a
 * plan executor factory and evaluates the model's system and models through an evaluation
 * processor. That processor is disposed even when evaluation throws.
 */
package com.garnolor.dqd.spark;

import com.garnolor.dqc.commons.fs.FileUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.collections.IConfigStore;
import com.garnolor.dqc.expressions.model.util.services.IIsInFileServiceProvider;
import com.garnolor.dqc.hadoop.HadoopConfigStore;
import com.garnolor.dqc.hadoop.plan.DistEnv;
import com.garnolor.dqc.model.expressions.DqcExpressionServiceProviders;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.spark.launch.ISparkModelRuntime;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.internal.engine.process.DqdProcessingReporter;
import com.garnolor.dqd.pipeline.executor.eval.DqdEvalHelper;
import com.garnolor.dqd.pipeline.executor.eval.DqdEvalLaunchModel;
import com.garnolor.dqd.pipeline.executor.eval.ExecutorDqdEvalProcessorBase;
import com.garnolor.dqd.spark.engine.DqdEvalSparkPlanExecutorProviderFactory;
import com.garnolor.dqd.spark.engine.DqdSparkContext;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class DqdEvalSparkRuntime implements ISparkModelRuntime {

    /**
     * Launch model shared by every runnable this runtime creates; it supplies the environment,
     * config file name, system and models.
     */
    private final DqdEvalLaunchModel model;

    public DqdEvalSparkRuntime(DqdEvalLaunchModel model) {
        this.model = model;
    }

    @Override
    public ISparkModelRunnable createRunnable(SparkConf sparkConf, final Configuration conf, IConfigStore configStore, ILogger logger) throws Exception {
        // Runs before the runnable is built, so the copy has already happened when the runnable's
        // constructor reads the environment.
        DistEnv.copyRuntimeConfiguration(new HadoopConfigStore(conf), configStore);
        return new DqdEvalSparkRunnable(sparkConf, conf, logger);
    }

    private class DqdEvalSparkRunnable implements ISparkModelRunnable {

        private final SparkConf sparkConf;
        private final ILogger logger;
        private final DqdSparkContext context;
        private final DqdConfiguration configuration;

        public DqdEvalSparkRunnable(SparkConf sparkConf, final Configuration conf, ILogger logger) throws Exception {
            this.sparkConf = sparkConf;
            this.logger = logger;

            final DistEnv env = model.env;
            IFileSystem fs = env.getFileSystem();
            final String configFileName = model.configFileName;
            final File rootFolder = new File(FileUtils.normalizePath(configFileName)).getParentFile();

            this.context = new DqdSparkContext(
                    DqdEvalHelper.createContext(fs, rootFolder, env.getRuntimeConfiguration(), logger), rootFolder);
            // Read after the context exists, because the reader takes that context as an argument.
            this.configuration = DqdEvalHelper.readDqdConfiguration(fs, configFileName, context);

            // Registered through a static call, so the provider is set again each time a runnable
            // is constructed.
            DqcExpressionServiceProviders.registerProvider(IIsInFileServiceProvider.class, new SparkIsInFileServiceProvider(conf));
        }

        @Override
        public void run(SparkSession spark, Configuration conf) throws Exception {
            // A new factory is built on each run call, from the session's SparkContext wrapped as
            // a JavaSparkContext.
            final IDqdPlanExecutorProviderFactory factory
                    = new DqdEvalSparkPlanExecutorProviderFactory(model.env, conf, sparkConf, JavaSparkContext.fromSparkContext(spark.sparkContext()), context);

            ExecutorDqdEvalProcessorBase processor = new ExecutorDqdEvalSparkProcessor(configuration, context, factory);

            final IDqdProcessingReporter progress = new DqdProcessingReporter("evaluation", logger);

            try {
                // The finally block disposes the processor on both success and failure.
                processor.evaluate(model.system, model.models, progress);
            } finally {
                processor.dispose();
            }
        }

        @Override
        public void dispose() throws Exception {

        }

        @Override
        public boolean stop() {
            // Always returns false and takes no action.
            return false;
        }
    }

}
