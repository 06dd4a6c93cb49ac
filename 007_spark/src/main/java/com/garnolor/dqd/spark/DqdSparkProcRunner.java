/*
 * Entry point that runs DQD processing on Spark. It reads a Hadoop properties file, builds a
 * Kryo-configured SparkConf and hands a TheRunnable to DqdProcessingRunner, which drives the run
 * through the runnable's callbacks. createHandle starts the Spark context and shares the classpath
 * jars, createRuntime builds the model runtime from that handle, runSystem runs processing with
 * it, and finish syncs shared files and stops the context. TheHandle carries the per-run
 * Configuration, sync context, Spark context and drill-through runtime between these calls, so
 * createHandle has to come first and finish last.
 */
package com.garnolor.dqd.spark;

import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.hadoop.DqcUtils;
import com.garnolor.dqc.hadoop.HadoopConfigUtils;
import com.garnolor.dqc.hadoop.fs.ClusterEnvironment;
import com.garnolor.dqc.hadoop.launcher.HadoopClasspath;
import com.garnolor.dqc.hadoop.launcher.HadoopProperties;
import com.garnolor.dqc.hadoop.sync.FileSyncContext;
import com.garnolor.dqc.spark.launcher.SparkLauncherUtil;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecord;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.core.IDqdModelRtm;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.engine.DqdProcessingComponents;
import com.garnolor.dqd.engine.DqdProcessingRunner;
import com.garnolor.dqd.internal.engine.model.DqdModelRtm;
import com.garnolor.dqd.spark.engine.DqdSparkPlanExecutorProviderFactory;
import com.garnolor.dqd.spark.engine.DqdSparkTaskFactory;
import com.garnolor.dqd.spark.engine.process.DqdSparkProcessing;
import com.garnolor.dqd.spark.engine.process.dt.DqdSparkDrillThroughRuntime;
import com.garnolor.dqd.spark.engine.process.tasks.filters.FilterCombination;
import com.garnolor.dqd.spark.util.DqdKryoRegistrator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;

public class DqdSparkProcRunner {
	/**
	 * An IOException from building the runnable, such as an unreadable properties file in args[0],
	 * or from DqdProcessingRunner.main prints its trace and ends the JVM with exit code 18.
	 */
	public static void main(String[] args) {
		try {
			final TheRunnable runnable = new TheRunnable(args, StdOutLogger.INSTANCE);
			DqdProcessingRunner.main(runnable, runnable.subArgs, runnable.logger);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(18);
		}
	}

	/**
	 * Same setup as main, but it echoes the arguments to stdout, lets IOException propagate and
	 * returns the runner's result instead of exiting, so a caller in the same JVM gets the status.
	 */
	public static int launch(String[] args) throws IOException {
		System.out.println(DqdSparkProcRunner.class + ": " + ArrayUtil.toString(args));
		final TheRunnable runnable = new TheRunnable(args, StdOutLogger.INSTANCE);
		return DqdProcessingRunner.launch(runnable, runnable.subArgs, runnable.logger);
	}

	private static void registerKryoClasses(final SparkConf sparkConf, final Class<?>... classes) {
		sparkConf.registerKryoClasses(classes);
	}

	/**
	 * Uploads every classpath file through the "_cp_" sync context and registers each uploaded
	 * path with Spark as a jar, so executors load the same classes as the driver.
	 */
	private static void shareJars(final Configuration conf, final HadoopClasspath hcp, final JavaSparkContext jsc) throws IOException {
		final FileSyncContext cp = FileSyncContext.create(conf, "_cp_");
		for (File f : hcp.toFiles()) {
			cp.addShare(f);
		}
		for (Path jar : cp.copyToShared()) {
			jsc.addJar(jar.toString());
		}
	}

	/**
	 * Per-run resources built once by createHandle and passed back into createRuntime, runSystem
	 * and finish.
	 */
	protected static class TheHandle {
		private final Configuration conf;
		private final FileSyncContext fsc;
		private final JavaSparkContext jsc;
		private final DqdSparkDrillThroughRuntime dtRuntime;

		private TheHandle(Configuration conf, FileSyncContext fsc, JavaSparkContext jsc, DqdSparkDrillThroughRuntime dtRuntime) {
			this.conf = conf;
			this.fsc = fsc;
			this.jsc = jsc;
			this.dtRuntime = dtRuntime;
		}
	}

	private static class TheRunnable implements DqdProcessingRunner.IDqdProcRunnable<TheHandle> {
		private final String[] subArgs;
		private final ILogger logger;
		private final HadoopProperties hp;
		private final Configuration conf;
		private final SparkConf sparkConf;

		/**
		 * Expects args[0] to name the Hadoop properties file and passes everything from args[2] on
		 * to the runner. args[1] is not read here, and with fewer than two arguments copyOfRange
		 * throws.
		 */
		private TheRunnable(String args[], ILogger logger) throws IOException {
			this.subArgs = Arrays.copyOfRange(args, 2, args.length);
			this.logger = logger;
			this.hp = HadoopProperties.load(new File(args[0]), logger);
			this.conf = HadoopConfigUtils.setupEnv(hp);

			this.sparkConf = SparkLauncherUtil.createSparkConf(hp.getSparkProperties());
			this.sparkConf.set("spark.serializer", KryoSerializer.class.getName());
			this.sparkConf.set("spark.kryo.registrator", DqdKryoRegistrator.class.getName());
			// Reference tracking lets Kryo serialize objects that are shared or cyclic within one
			// object graph.
			this.sparkConf.set("spark.kryo.referenceTracking", "true");
			DqdSparkProcRunner.registerKryoClasses(sparkConf, DqdProcRecord.class, FilterCombination.class, ListKey.class);
			// Falls back to all local cores only when the Spark properties supplied no master.
			sparkConf.setIfMissing("spark.master", "local[*]");
			this.sparkConf.setAppName("DQD processing");
			// Caps executors at the limit derived from the cluster configuration.
			SparkLauncherUtil.restrictExecutors(sparkConf, HadoopConfigUtils.getClusterExecLimit(this.conf));
		}

		@Override
		public TheHandle createHandle(DqdProcessingComponents components) throws IOException {
			DqcUtils.saveLicenseFiles(conf);
			final FileSyncContext fsc = FileSyncContext.create(conf, "_sh_");
			final JavaSparkContext jsc = new JavaSparkContext(this.sparkConf);
			// If sharing the jars fails, the Spark context is stopped before rethrowing, because
			// no handle exists yet for finish to stop it.
			try {
				DqdSparkProcRunner.shareJars(conf, hp.getCp(), jsc);
			} catch (IOException e) {
				jsc.stop();
				throw e;
			}

			final DqdSparkDrillThroughRuntime dtRuntime = new DqdSparkDrillThroughRuntime(components.drillThrough, fsc);
			return new TheHandle(conf, fsc, jsc, dtRuntime);
		}

		@Override
		public IDqdModelRtm createRuntime(TheHandle handle, DqdProcessingComponents components) throws Exception {
			// The handle's sync context fills both file-context slots of the cluster environment.
			ClusterEnvironment cenv = ClusterEnvironment.create(conf, handle.fsc, handle.fsc, components.runtimeConfig, new DefaultLaunchSupport(LaunchType.SPARK, true), logger);
			IDqdPlanExecutorProviderFactory factory = new DqdSparkPlanExecutorProviderFactory(cenv, handle.fsc, conf, sparkConf, handle.jsc, components.context);
			DqdModelRtm out = new DqdModelRtm(components.context, factory, components.dqdConfiguration, new DqdSparkTaskFactory(components.context, factory), components.drillThrough);
			// Runs after the factory and runtime are built, so whatever they added to the handle's
			// sync context is copied to the shared location.
			handle.fsc.copyToShared();
			return out;
		}

		@Override
		public void runSystem(TheHandle handle, DqdProcessingComponents components, IDqdSystemRtm systemRtm, IDqdProcessingReporter progressReporter) throws DqdException {
			final DqdSparkProcessing processing = new DqdSparkProcessing(systemRtm, components.params, components.datamart, handle.dtRuntime, components.dateProvider, components.preferences);
			processing.run(handle.jsc, handle.conf, progressReporter);
		}

		@Override
		public void finish(TheHandle handle) throws IOException {
			// The Spark context is stopped even when syncing the shared files back fails.
			try {
				handle.fsc.update();
			} finally {
				handle.jsc.stop();
			}
		}
	}
}
