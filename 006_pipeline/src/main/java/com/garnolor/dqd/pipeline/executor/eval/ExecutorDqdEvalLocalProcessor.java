/*
 * Configures the evaluation processor for in-process runs. Records are kept in DqdRecordHolder
 * instances, each model's result comes from a DqdCalculateCountsTask, and createServices assembles
 * the services handed to the base class.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.eval.DqdEvalTaskFactory;
import com.garnolor.dqd.eval.process.DqdRecordHolder;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dqc.DqdLocalPlanExecutorProviderFactory;
import com.garnolor.dqd.internal.engine.process.tasks.DqdCalculateCountsTask;
import com.garnolor.dqd.pipeline.executor.dt.SamplesWriter;

import java.util.function.BiFunction;

public class ExecutorDqdEvalLocalProcessor extends ExecutorDqdEvalProcessorBase {

	public ExecutorDqdEvalLocalProcessor(DqdConfiguration config,
			IDqdContext ctx) throws DqdException {
		// Services are built by a static call inside this(...), since no statement can run before
		// the super constructor.
		this(config, ctx, createServices(ctx));
	}
	
	private ExecutorDqdEvalLocalProcessor(DqdConfiguration config,
			IDqdContext ctx, DqdProcServices services) throws DqdException {
		super(config,ctx, services);		
	}

	@Override
	protected BiFunction<DqdProcRecordFormat, DisposableHolder, IDqdHolder> getHolderCreator() {			
		return (f,d) -> new DqdRecordHolder(f, d);
	}

	@Override
	protected IDqdProcessingTask<IDqdRunnableProcessing> getCalculateResultTask(
			IDqdConfiguration.IDqdSourceModel model) {					
		// The raw cast fits the counts task to the generic return type.
		return (IDqdProcessingTask)new DqdCalculateCountsTask(model);			
	}
	
	public static DqdProcServices createServices(IDqdContext ctx) {
		DqdProcServices out = new DqdProcServices();
		out.addService(new DqdLocalPlanExecutorProviderFactory(ctx));
		// The task factory gets the same services object while it is still being filled. The plan
		// executor factory, the samples writer and the context's process context are the other
		// entries.
		out.addService(new DqdEvalTaskFactory(out));		
		out.addService(SamplesWriter.PROVIDER);
		out.addService(ctx.getProcessContext());
		return out;
	}

	

}
