/*
 * Spark flavour of the executor-side evaluation processor. It reuses ExecutorDqdEvalProcessorBase
 * and supplies only the Spark pieces: RDD-backed record holders, the Spark counting task for a
 * source model and a service container. The container is built by a static method because it is
 * passed to the super constructor, before the instance exists.
 */
package com.garnolor.dqd.spark;

import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.pipeline.executor.eval.ExecutorDqdEvalProcessorBase;
import com.garnolor.dqd.spark.engine.DqdEvalSparkTaskFactory;
import com.garnolor.dqd.spark.engine.process.DqdRddHolder;
import com.garnolor.dqd.spark.engine.process.dt.SparkSamplesWriter;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkCalculateCountsTask2;

import java.util.function.BiFunction;

public class ExecutorDqdEvalSparkProcessor extends ExecutorDqdEvalProcessorBase {
    public ExecutorDqdEvalSparkProcessor(DqdConfiguration config, IDqdContext ctx, IDqdPlanExecutorProviderFactory planExecutorProviderFactory) throws DqdException {
        super(config, ctx, createServices(ctx, planExecutorProviderFactory));
    }

    @Override
    protected BiFunction<DqdProcRecordFormat, DisposableHolder, IDqdHolder> getHolderCreator() {
        // The DisposableHolder argument is ignored, and each holder is built from the record
        // format alone.
        return (f, d) -> new DqdRddHolder(f);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected IDqdProcessingTask<IDqdRunnableProcessing> getCalculateResultTask(IDqdConfiguration.IDqdSourceModel model) {
        return new DqdSparkCalculateCountsTask2(model);
    }

    public static DqdProcServices createServices(IDqdContext ctx, IDqdPlanExecutorProviderFactory planExecutorProviderFactory) {
        final DqdProcServices out = new DqdProcServices();
        out.addService(planExecutorProviderFactory);
        // The task factory receives the container itself, which at this point already holds the
        // plan executor factory. The process context is added last, taken from ctx.
        out.addService(new DqdEvalSparkTaskFactory(out));
        out.addService(SparkSamplesWriter.PROVIDER);
        out.addService(ctx.getProcessContext());
        return out;
    }
}
