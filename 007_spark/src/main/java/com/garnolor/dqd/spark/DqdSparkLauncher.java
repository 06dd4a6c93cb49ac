/*
 * Client-side entry point that starts DQD processing on Spark from a local process. main calls
 * launch, which loads Hadoop properties from the file named by the first argument and runs the
 * launcher on the arguments that getReducedArgs returns. createRunnable parses the arguments into
 * processing info, rejects any command other than process, and returns a local Spark runnable. In
 * prepare, that runnable builds the processing components, validates the system codes and
 * registers the DQD config, the runtime config and the optional engine runtime config as shared
 * files. It then wires a cluster environment, a plan executor factory, a drill-through runtime and
 * a model runtime. The license hook is empty.
 */
package com.garnolor.dqd.spark;

import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.hadoop.DqcUtils;
import com.garnolor.dqc.hadoop.HadoopConfigUtils;
import com.garnolor.dqc.hadoop.fs.ClusterEnvironment;
import com.garnolor.dqc.hadoop.launcher.HadoopLocalMain;
import com.garnolor.dqc.hadoop.launcher.HadoopProperties;
import com.garnolor.dqc.hadoop.launcher.HadoopRunnable;
import com.garnolor.dqc.hadoop.sync.FileSyncContext;
import com.garnolor.dqc.spark.launcher.SparkLocalRunnable;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.engine.DqdProcessingComponents;
import com.garnolor.dqd.engine.DqdProcessingInfo;
import com.garnolor.dqd.internal.cmdline.DqdCmdLineCommand;
import com.garnolor.dqd.internal.cmdline.DqdOptionsBean;
import com.garnolor.dqd.internal.engine.model.DqdModelRtm;
import com.garnolor.dqd.spark.engine.DqdSparkPlanExecutorProviderFactory;
import com.garnolor.dqd.spark.engine.DqdSparkTaskFactory;
import com.garnolor.dqd.spark.engine.process.dt.DqdSparkDrillThroughRuntime;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;

public class DqdSparkLauncher extends HadoopLocalMain {

    public static final String KEY_OPTS = HadoopConfigUtils.makeKey("OPTS", DqdSparkLauncher.class);
    public static final String KEY_SYSC = HadoopConfigUtils.makeKey("SYSC", DqdSparkLauncher.class);

    public static void main(String[] args) {
        try {
            // The exit code is whatever launch returns. Any exception, including a missing first
            // argument, prints its stack trace and exits with 18.
            System.exit(launch(args));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(18);
        }
    }

    public static int launch(String[] args) throws Exception {
        final ILogger logger = StdOutLogger.INSTANCE;
        // args[0] must name the properties file; with an empty array this line throws, and main
        // turns that into exit code 18.
        final HadoopProperties properties = HadoopProperties.load(new File(args[0]), logger);
        final DqdSparkLauncher launcher = new DqdSparkLauncher(logger, properties);
        final String[] reducedArgs = getReducedArgs(args);
        return launcher.run(reducedArgs);
    }

    public DqdSparkLauncher(ILogger logger, HadoopProperties context) {
        super(logger, context);
    }

    @Override
    protected void handleLicense(Configuration conf) throws IOException {
        // No license on client-side.
    }

    /**
     * Carries the parsed processing info into prepare and builds a display name once, when it is
     * constructed.
     */
    private static class TheSparkLocalRunnable extends SparkLocalRunnable {

        private final DqdProcessingInfo pi;
        private final String name;

        private TheSparkLocalRunnable(DqdProcessingInfo pi, String[] fullArgs, HadoopProperties hadoopProperties,
                                      ILogger logger) throws Exception {
            super(hadoopProperties, fullArgs, logger);
            this.pi = pi;
            final DqdOptionsBean options = pi.getOptions();
            // Only the file name of the DQD config is shown, so /x/dqd.xml appears as
            // conf=dqd.xml. A null datamart prefix becomes an empty string, so the name ends like
            // dm=sales:.
            this.name = MessageFormat.format("DQD process {0} conf={1} dm={2}:{3}",
                    ArrayUtil.toString(pi.getSysCodes()),
                    new File(options.getDqdConfig()).getName(),
                    options.getDatamart(),
                    StringUtil.nvl(options.getDatamartPrefix(), ""));
        }

        @Override
        protected void prepare(Configuration configuration, SparkConf sparkConf, FileSyncContext fileSyncContext)
                throws Exception {

            final DqdOptionsBean options = pi.getOptions();
            final DqdProcessingComponents components = DqdProcessingComponents.create(options, logger);
            final String[] sysCodes = pi.getSysCodes();
            // Validation runs before any environment setup or file sharing, so bad system codes
            // fail early.
            components.validateSysCodes(sysCodes);

            DqcUtils.setupEnv(configuration, logger);
            // Each config file is added to the sync context as a share, alongside the runtime
            // config on the next line.
            fileSyncContext.addShare(new File(pi.getOptions().getDqdConfig()));
            fileSyncContext.addShare(new File(pi.getOptions().getRuntimeConfig()));
            final String engineRtc = pi.getOptions().getEngineRuntimeConfig();
            // The engine runtime config is optional; a null path is skipped rather than shared.
            if (engineRtc != null) {
                fileSyncContext.addShare(new File(engineRtc));
            }

            // The same sync context is passed for two separate parameters, and the launch support
            // is marked as Spark.
            final ClusterEnvironment cenv = ClusterEnvironment.create(
                    configuration, fileSyncContext, fileSyncContext, components.runtimeConfig,
                    new DefaultLaunchSupport(LaunchType.SPARK, true), logger);

            // No JavaSparkContext exists yet during prepare, so null is passed where the cluster
            // launcher later passes a live one.
            final IDqdPlanExecutorProviderFactory factory = new DqdSparkPlanExecutorProviderFactory(
                    cenv, fileSyncContext, configuration, sparkConf, null, components.context);
            new DqdSparkDrillThroughRuntime(components.drillThrough,
                    fileSyncContext);

            // The task factory is built on the same plan executor factory as the model runtime.
            new DqdModelRtm(components.context, factory, components.dqdConfiguration,
                    new DqdSparkTaskFactory(components.context, factory), components.drillThrough);
        }

        @Override
        protected String getName() {
            return name;
        }
    }

    @Override
    protected HadoopRunnable createRunnable(String[] args) throws Exception {
        // Full arguments are derived from the raw arguments before they are parsed.
        final String[] fullArgs = getFullArgs(args, null, getClass());
        final DqdProcessingInfo pi = new DqdProcessingInfo(args);
        // Only the process command is accepted; any other command raises DqdProcessingException
        // naming the command used.
        if (pi.getCommand() != DqdCmdLineCommand.CMD_PROCESS) {
            throw new DqdProcessingException(MessageFormat.format("Only process command is supported, {0} used",
                    pi.getCommand()), new Object[0]);
        }
        return new TheSparkLocalRunnable(pi, fullArgs, hadoopProperties, logger);
    }
}
