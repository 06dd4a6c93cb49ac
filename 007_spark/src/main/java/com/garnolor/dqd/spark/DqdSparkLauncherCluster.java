/*
 * Cluster-side entry point for DQD processing on Spark. launch takes the path of a Hadoop
 * configuration file from the first argument, and obtainConfiguration loads it into a fresh
 * Configuration; the license hook loads the environment into it. The runnable's prepare creates a
 * Spark configuration, loads the file sync context, rewrites the config paths in the options to
 * their local copies and builds the remote cluster environment, a DQD context and the processing
 * components. run stores the JavaSparkContext, builds the plan executor factory and passes control
 * to DqdProcessingRunner through the IDqdProcRunnable callbacks. Those callbacks use fields that
 * prepare and run set, so prepare must come first.
 */
package com.garnolor.dqd.spark;

import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.hadoop.DqcUtils;
import com.garnolor.dqc.hadoop.fs.ClusterEnvironment;
import com.garnolor.dqc.hadoop.launcher.HadoopMain;
import com.garnolor.dqc.hadoop.launcher.HadoopRunnable;
import com.garnolor.dqc.hadoop.sync.FileSyncContext;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.spark.launcher.SparkClusterRunnable;
import com.garnolor.dqc.spark.launcher.SparkLauncherUtil;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdModelRtm;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.engine.DqdProcessingComponents;
import com.garnolor.dqd.engine.DqdProcessingInfo;
import com.garnolor.dqd.engine.DqdProcessingRunner;
import com.garnolor.dqd.internal.cmdline.DqdCmdLineContext;
import com.garnolor.dqd.internal.cmdline.DqdOptionsBean;
import com.garnolor.dqd.internal.engine.model.DqdModelRtm;
import com.garnolor.dqd.internal.engine.process.DqdLocalRuntimeConfigurationProvider;
import com.garnolor.dqd.spark.engine.DqdSparkPlanExecutorProviderFactory;
import com.garnolor.dqd.spark.engine.DqdSparkTaskFactory;
import com.garnolor.dqd.spark.engine.process.DqdSparkProcessing;
import com.garnolor.dqd.spark.engine.process.dt.DqdSparkDrillThroughRuntime;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaSparkContext;

public class DqdSparkLauncherCluster extends HadoopMain {

    /**
     * Path taken from args[0] in launch; obtainConfiguration loads it.
     */
    private final String configFile;

    private DqdSparkLauncherCluster(ILogger logger, String configFile) {
        super(logger);
        this.configFile = configFile;
    }

    @Override
    protected Configuration obtainConfiguration(String[] args) throws Exception {
        // The args parameter is ignored; the configuration comes only from configFile.
        final Configuration configuration = new Configuration();
        loadConfiguration(configuration, new File(configFile));
        return configuration;
    }

    @Override
    protected void handleLicense(Configuration conf) throws IOException {
        // Instead of checking a license, this hook loads the environment into the configuration
        // via DqcUtils.loadEnv.
        DqcUtils.loadEnv(conf, logger);
    }

    @Override
    protected HadoopRunnable createRunnable(String[] args) throws Exception {
        return new TheRunnable(args, logger);
    }

    public static int launch(String[] args) throws Exception {
        // args[0] must be present; with an empty array this line throws.
        final DqdSparkLauncherCluster launcher = new DqdSparkLauncherCluster(StdOutLogger.INSTANCE, args[0]);
        final String[] reducedArgs = getReducedArgs(args);
        return launcher.run(reducedArgs);
    }

    /**
     * Bundles the per-run objects that runSystem needs: the configuration, the Spark context and
     * the drill-through runtime.
     */
    private static class TheHandle {

        private final Configuration conf;
        private final JavaSparkContext jsc;
        private final DqdSparkDrillThroughRuntime dtRuntime;

        private TheHandle(Configuration conf, JavaSparkContext jsc, DqdSparkDrillThroughRuntime dtRuntime) {
            this.conf = conf;
            this.jsc = jsc;
            this.dtRuntime = dtRuntime;
        }
    }

    private static class TheRunnable
            extends SparkClusterRunnable
            implements DqdProcessingRunner.IDqdProcRunnable<TheHandle> {

        private final DqdProcessingInfo pi;
        /**
         * conf, fsc, components and cenv are set in prepare, while jsc and factory stay null until
         * run.
         */
        private Configuration conf;
        private FileSyncContext fsc;
        private IDqdPlanExecutorProviderFactory factory;
        private DqdProcessingComponents components;
        private JavaSparkContext jsc;
        private ClusterEnvironment cenv;

        public TheRunnable(String[] args, ILogger logger) throws GetoptException {
            super(logger);
            this.pi = new DqdProcessingInfo(args);
        }

        @Override
        public void prepare(Configuration conf) throws Exception {
            // Assigns the inherited sparkConf field, which run later passes to the plan executor
            // factory.
            this.sparkConf = SparkLauncherUtil.createSparkConf(null);

            this.conf = conf;

            final FileSyncContext fsc = FileSyncContext.load(conf, "_sh_");
            this.fsc = fsc;
            final DqdOptionsBean options = pi.getOptions();
            // The option paths are replaced with their local copies from the sync context. This
            // must happen before createRuntimeConfig and DqdProcessingComponents.create read the
            // options, or those calls would see the original paths.
            options.setDqdConfig(fsc.getLocalFile(new File(options.getDqdConfig())).toString());
            options.setRuntimeConfig(fsc.getLocalFile(new File(options.getRuntimeConfig())).toString());
            final String engineRtc = options.getEngineRuntimeConfig();
            // The engine runtime config is optional; it is only remapped when set.
            if (engineRtc != null) {
                options.setEngineRuntimeConfig(fsc.getLocalFile(new File(engineRtc)).toString());
            }

            final RuntimeConfiguration rtc = DqdProcessingComponents.createRuntimeConfig(options, logger);
            // Built as a remote environment from the runtime configuration created just above.
            this.cenv = ClusterEnvironment.createRemote(conf, fsc, rtc, new DefaultLaunchSupport(LaunchType.SPARK, true),
                    logger);

            final IDqdContext dqdContext = createConfigContext(cenv, logger);
            // The components take the runtime configuration from the cluster environment, not the
            // local rtc variable.
            components = DqdProcessingComponents.create(dqdContext, cenv.getRuntimeConfiguration(), options);
        }

        /**
         * Builds a command-line context that never validates plan rules. It registers the
         * database, adapter and contributed-support services taken from the cluster environment, a
         * runtime configuration provider and a new object storage context.
         */
        private static IDqdContext createConfigContext(ClusterEnvironment cenv, ILogger logger) throws Exception {
            final DqdLocalRuntimeConfigurationProvider provider = new DqdLocalRuntimeConfigurationProvider(
                    cenv.getDatabaseSupport(), logger);

            final DqdCmdLineContext configCtx = new DqdCmdLineContext(cenv.getFileSystem(), logger, "(command line)") {
                @Override
                public boolean validatePlanRules() {
                    // Always false for this context, whatever the configuration.
                    return false;
                }
            };
            configCtx.registerService(IDatabaseSupport.class, cenv.getDatabaseSupport());
            configCtx.registerService(IDqdServiceBasedRuntimeConfigurationProvider.class, provider);
            configCtx.registerService(IAdapterSupport.class, cenv.getAdapterSupport());
            configCtx.registerService(IContributedSupportRegistry.class, cenv.getContributedSupportRegistry());
            configCtx.registerService(IObjectStorageContext.class, new DefaultObjectStorageContext());
            return configCtx;
        }

        @Override
        protected void run(JavaSparkContext javaSparkContext) throws Exception {
            // Stored before DqdProcessingRunner runs, so createHandle can capture it into the
            // handle.
            this.jsc = javaSparkContext;
            // Depends on cenv, fsc and conf from prepare; called without prepare, these are still
            // null.
            this.factory = new DqdSparkPlanExecutorProviderFactory(cenv, fsc, conf, sparkConf, jsc, components.context);
            DqdProcessingRunner.run(this, components, pi.getSysCodes());
        }

        @Override
        public TheHandle createHandle(DqdProcessingComponents components) throws Exception {
            // A new drill-through runtime is built per handle from the components' drill-through
            // settings and the sync context.
            DqdSparkDrillThroughRuntime dtRuntime = new DqdSparkDrillThroughRuntime(components.drillThrough, fsc);
            return new TheHandle(conf, jsc, dtRuntime);
        }

        @Override
        public IDqdModelRtm createRuntime(TheHandle handle, DqdProcessingComponents components) throws Exception {
            // The model runtime and its task factory share the single factory built in run.
            return new DqdModelRtm(components.context, factory, components.dqdConfiguration,
                    new DqdSparkTaskFactory(components.context, factory), components.drillThrough);
        }

        @Override
        public void runSystem(TheHandle handle, DqdProcessingComponents components, IDqdSystemRtm systemRtm,
                              IDqdProcessingReporter progressReporter) throws Exception {
            // A new processing object is built for each system call, from the component settings
            // and the handle's drill-through runtime.
            final DqdSparkProcessing processing = new DqdSparkProcessing(systemRtm,
                    components.params, components.datamart, handle.dtRuntime, components.dateProvider,
                    components.preferences);
            // Runs with the Spark context and configuration carried in the handle, reporting
            // progress to the given reporter.
            processing.run(handle.jsc, handle.conf, progressReporter);
        }

        @Override
        public void finish(TheHandle handle) throws Exception {

        }
    }

}
