// Stand-in for the host platform: the launcher. main takes the launcher class, then its options
// (-name=value, see the options bean) and the other words; it builds the launch model and runs its
// runtime in this JVM: the local one, or with -launchType=SPARK the Spark one (local Spark).
// Exit code 0 on success, 1 on failure.
package com.garnolor.dqc.executor;

import com.garnolor.dqc.commons.getopt.Getopt;
import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.util.collections.PropertiesFile;
import com.garnolor.dqc.hadoop.runner.ILaunchModel;
import com.garnolor.dqc.hadoop.runner.ILaunchModelReporter;
import com.garnolor.dqc.hadoop.runner.ILocalModelRuntime;
import com.garnolor.dqc.spark.launch.ISparkModelRuntime;
import com.garnolor.dqc.spark.launch.SparkModelLauncher;

import java.util.Arrays;

public abstract class GatewayMainLaunch<O extends GatewayMainLaunchOptions> {

    protected abstract O createOptionsBean();

    protected abstract ILaunchModel createModel(PropertiesFile props, O opts, String[] args) throws Exception;

    public static void main(String[] args) {
        ILogger logger = StdOutLogger.INSTANCE;
        if (args.length == 0) {
            logger.fatal("Usage: " + GatewayMainLaunch.class.getName() + " <launcher class> [options] [words]");
            System.exit(1);
        }
        int rc;
        try {
            GatewayMainLaunch<?> launch = (GatewayMainLaunch<?>) Class.forName(args[0]).getDeclaredConstructor().newInstance();
            rc = launch.launch(Arrays.copyOfRange(args, 1, args.length), logger);
        } catch (ReflectiveOperationException | ClassCastException e) {
            logger.fatal("Cannot create launcher " + args[0], e);
            rc = 1;
        }
        System.exit(rc);
    }

    public int launch(String[] args, ILogger logger) {
        O opts = createOptionsBean();
        String[] words;
        try {
            words = Getopt.getopt(args, opts);
        } catch (GetoptException e) {
            logger.fatal(e.getMessage() + "\nOptions: " + opts.usage());
            return 1;
        }
        try {
            PropertiesFile props = new PropertiesFile();
            ILaunchModel model = createModel(props, opts, words);
            logger.info("Launching " + model.getDescription());
            try (ILaunchModelReporter reporter = model.createReporter(logger)) {
                if (!model.isValid(reporter)) {
                    logger.fatal("Invalid launch model " + model.getName());
                    return 1;
                }
                if (opts.getLaunchType() == LaunchType.SPARK) {
                    model.getLoader().save(model, props);
                    runOnSpark(model, props, reporter.getReportingLogger());
                    return 0;
                }
                ILocalModelRuntime runtime = model.createRuntime(ILocalModelRuntime.class);
                if (runtime == null) {
                    logger.fatal("No local runtime for " + model.getName());
                    return 1;
                }
                return runtime.run(reporter.getReportingLogger()) ? 0 : 1;
            }
        } catch (Exception e) {
            logger.fatal("Launch failed: " + e.getMessage(), e);
            return 1;
        }
    }

    private static void runOnSpark(ILaunchModel model, PropertiesFile props, ILogger logger) throws Exception {
        ISparkModelRuntime runtime = model.createRuntime(ISparkModelRuntime.class);
        if (runtime == null)
            throw new IllegalStateException("No Spark runtime for " + model.getName());
        SparkModelLauncher.run(runtime, props, logger);
    }
}
