/*
 * Describes one DQD evaluation run as a launch model: a config file, an optional system, optional
 * model codes, a DistEnv, and the local inputs, outputs and other files found by scanning the
 * config. The public constructors build it on the client from a runtime configuration. save writes
 * the fields and the environment into an IConfigStore, and TheLoader rebuilds the model from that
 * store through the private constructor. createRuntimeImpl then picks the runtime from a local
 * class and a Spark class named by string.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.collections.IConfigStore;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.executor.LaunchModelBase;
import com.garnolor.dqc.hadoop.plan.DistEnv;
import com.garnolor.dqc.hadoop.runner.ILaunchModel;
import com.garnolor.dqc.hadoop.runner.ILaunchModelReporter;
import com.garnolor.dqc.hadoop.sync.FileSyncPaths;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;

public class DqdEvalLaunchModel extends LaunchModelBase {
	private static final String KEY_PREFIX = DqdEvalLaunchModel.class.getName();
	private static final String KEY_CONFIG = KEY_PREFIX + ".config";
	private static final String KEY_SYSTEM = KEY_PREFIX + ".system";
	private static final String KEY_MODELS = KEY_PREFIX + ".models";
	public final String configFileName;
	public final DistEnv env;
	public final String system;
	public final String[] models;
	private final Collection<String> inputs;
	private final Collection<String> outputs;
	private final Collection<String> locals;
	
	public DqdEvalLaunchModel(String configFileName,String rtcFileName,String system,String[] models) throws Exception {
		this(configFileName,
					RuntimeConfigurationHelper.createConfiguration(rtcFileName == null ? null:new File(rtcFileName)),
					system,
					models					
				);
	}

	public DqdEvalLaunchModel(String configFileName,RuntimeConfiguration rtc,String system,String[] models){
		this.configFileName = configFileName;
		this.env = DistEnv.createOnClient(rtc);
		this.system = system;
		// A null or empty array both become null, meaning all models: getDescription then prints
		// "*" and save skips KEY_MODELS, so new String[0] gives models == null.
		this.models = models == null || models.length==0? null:models;
		PluginConfiguration.getInstance(); //touch
		
		DqdConfigDependency dep = new DqdConfigDependency(rtc,rtc);
		dep.scan(env.getFileSystem(), configFileName);
		this.inputs = dep.getInputs();
		this.outputs = dep.getOutputs();
		this.locals = dep.getLocals();
		
	
	}
	
	/**
	 * Rebuilds a model on the remote driver from what save wrote, mapping paths through fcp and
	 * sharedPt. With scanDeps false no scan runs and the three file collections are empty.
	 */
	private DqdEvalLaunchModel(IConfigStore conf, FileSyncPaths fcp, Function<String, String> sharedPt, boolean scanDeps) throws Exception {
		this.configFileName = conf.getValue(KEY_CONFIG);	
		this.system = conf.getValue(KEY_SYSTEM);
		// Reads back the comma-joined list save wrote, so "m1,m2" gives {"m1","m2"}.
		this.models = StringUtil.split(conf.getValue(KEY_MODELS),',');
		PluginConfiguration.getInstance(); //touch
		this.env = DistEnv.createOnRemoteDriver(conf, fcp.getLocalRoot(), fcp.getMounted(),fcp::getLocalPath, sharedPt);
		if (scanDeps){
			DqdConfigDependency dep = new DqdConfigDependency(env.getRuntimeConfiguration(), DistEnv.loadRuntimeConfiguration(conf, null));
			dep.scan(env.getFileSystem(), configFileName);
			this.inputs = dep.getInputs();
			this.outputs = dep.getOutputs();
			this.locals = dep.getLocals();
		}else {
			this.inputs = Collections.emptyList();
			this.outputs = Collections.emptyList();
			this.locals = Collections.emptyList();			
		}
		
	}
	
	@Override
	public String getName() {
		return configFileName;
	}

	@Override
	public String getDescription() {
		// For example, config "a.cfg", a null system and models {"m1","m2"} give "DQD Eval a.cfg,
		// system=*, models=[m1, m2]".
		return "DQD Eval "+configFileName+", system="+(system == null ? "*":system)+", models="+(models==null ? "*":Arrays.toString(models));
	}

	@Override
	public ILaunchModelLoader getLoader() {
		return new TheLoader();
	}

	@Override
	public Collection<String> getLocalFiles() {
		return locals;
	}

	@Override
	public Collection<String> getLocalInputs() {
		return inputs;
	}

	@Override
	public Collection<String> getLocalOutputs() {
		return outputs;
	}

	@Override
	public ILaunchModelReporter createReporter(ILogger logger) {
		return new ILaunchModelReporter() {			
			

			@Override
			public void close() throws Exception {
				
			}

			@Override
			public ILogger getReportingLogger() {
				return logger;

			}
		};
	}

	@Override
	public boolean isValid(ILaunchModelReporter reporter) {
		return true;
	}

	@Override
	protected Object createRuntimeImpl(Class<?> type) {		
		// Candidate runtime classes are passed by name in this order. The Spark one is a plain
		// string, so this module compiles without that class on its classpath.
		return selectRuntime(type, new String[]{
				DqdEvalLocalRuntime.class.getName(),
				"com.garnolor.dqd.spark.DqdEvalSparkRuntime",				
		});		
	}

	@Override
	protected void save(IConfigStore conf) throws ReflectionException, IOException {
		// Writes the keys the private constructor reads back. A null system or null models is left
		// out rather than stored, and the environment then adds its own entries.
		conf.setValue(KEY_CONFIG, configFileName);
		if (system != null)
			conf.setValue(KEY_SYSTEM, system);
		if (models != null)
			conf.setValue(KEY_MODELS, StringUtil.join(models, ','));
		env.save(conf);		
	}
	
	
	public static class TheLoader implements ILaunchModelLoader{

		@Override
		public void save(ILaunchModel model, IConfigStore conf) throws Exception {
			// Models of any other type are skipped without error.
			if (model instanceof DqdEvalLaunchModel)
				((DqdEvalLaunchModel)model).save(conf);
		}

		@Override
		public ILaunchModel load(IConfigStore conf, LaunchType launchType, FileSyncPaths fsp, Function<String, String> sharedPt, boolean scanDeps) throws Exception {
			return new DqdEvalLaunchModel(conf, fsp, sharedPt,scanDeps);
		}
		
	}

}
