/*
 * Runs one evaluation in the current process. It takes the config file's parent folder as root,
 * builds a context and reads the DQD configuration through DqdEvalHelper, then has a local
 * processor evaluate the model's system and models.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.fs.FileUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.hadoop.plan.DistEnv;
import com.garnolor.dqc.hadoop.runner.ILocalModelRuntime;
import com.garnolor.dqc.hadoop.runner.RemoteRunnerBase;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.internal.engine.process.DqdProcessingReporter;

import java.io.File;

public class DqdEvalLocalRuntime implements ILocalModelRuntime{
	private final DqdEvalLaunchModel model;
	
	public DqdEvalLocalRuntime(DqdEvalLaunchModel model) {
		this.model = model;
	}
	
	@Override
	public boolean run(ILogger logger) throws Exception {
		
		DistEnv env = model.env;
		IFileSystem fs = env.getFileSystem();
		String configFileName = model.configFileName;
		// The root is the parent of the normalized config path, so "/data/dqd/main.cfg" gives
		// "/data/dqd".
		File rootFolder = new File(FileUtils.normalizePath(configFileName)).getParentFile();
		DqdEvalContext context = DqdEvalHelper.createContext(fs,rootFolder, env.getRuntimeConfiguration(), logger);
		DqdConfiguration configuration = DqdEvalHelper.readDqdConfiguration(fs, configFileName, context);			
		ExecutorDqdEvalProcessorBase processor = new ExecutorDqdEvalLocalProcessor(configuration, context);
		IDqdProcessingReporter progress = new DqdProcessingReporter("evaluation",logger);
		boolean ok = false;		
		// ok becomes true only when evaluate returns. The processor is disposed either way, and
		// any exception still propagates after that.
		try {
			processor.evaluate(model.system, model.models, progress);
			ok = true;
		}finally {
			processor.dispose();
		}
		return ok;				
	}
	
	
	@Override
	public RemoteRunnerBase.IExecutionInfoHandler infoHandler() {		
		return null;
	}
	
	
	

}
