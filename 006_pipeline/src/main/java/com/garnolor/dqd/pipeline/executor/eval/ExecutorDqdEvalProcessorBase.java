/*
 * Abstract base for evaluation runs in which a subclass chooses how holders are stored and which
 * task produces the final results. The constructor passes the subclass's holder creator to
 * DqdEvaluation, and each model run ends with the subclass's calculate-result task. Requests
 * resolve to systems or models. Each model then goes through acquisition, evaluation,
 * output-record tasks and result calculation, and each system's aggregated tasks run after all of
 * that system's models. Holders are read and written directly through the evaluation's provider,
 * with wrappers that resolve entity names against the model. Call dispose() when finished.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdRunContext;
import com.garnolor.dqd.eval.DqdEvaluation;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.tasks.DqdTaskRegistry;
import com.garnolor.dqd.internal.factory.DqdRuntimeFactory;
import com.garnolor.dqd.internal.factory.IDqdHolderProviderRtmFactory;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

public abstract class ExecutorDqdEvalProcessorBase {

    protected final DqdConfiguration config;
    protected final IDqdContext ctx;
    protected final DqdProcServices services;
    protected final DqdEvaluation evaluation;
    protected final IDqdHolderProvider evalHolderProvider;
    protected final DqdPreferencesBean preferences;

    protected ExecutorDqdEvalProcessorBase(DqdConfiguration config, IDqdContext ctx, DqdProcServices services) throws DqdException {
        this.config = config;
        this.ctx = ctx;
        this.services = services;

        // getHolderCreator() is called from this constructor, so an override runs before the
        // subclass constructor body and must not depend on subclass fields.
        this.evaluation = new DqdEvaluation(config, services.getService(IDqdTaskFactory.class), getHolderCreator());
        this.evalHolderProvider = evaluation.getHolderProvider();

        this.preferences = config.getConfigBean().getPreferences();
    }

    /**
     * Disposes the evaluation before the context it was built with.
     */
    public void dispose() {
        evaluation.dispose();
        ctx.dispose();
    }

    /**
     * With no models, the run covers every system or only the named one. Models without a system
     * are looked up across all systems. Models with a system are looked up only inside that
     * system; for example, evaluate("S1", {"a"}, p) fails if "a" belongs to S2.
     */
    public void evaluate(String system, String[] models, IDqdProcessingReporter progress) throws DqdException {
        if (models == null || models.length == 0) {
            if (system == null) {
                for (IDqdConfiguration.IDqdSystem dqdSystem : config.getSystems()) {
                    evaluateSystem(dqdSystem, progress);
                }
            } else {
                evaluateSystem(config.getSystemByCode(system), progress);
            }
        } else if (system == null) {
            for (String model: models) {
                evaluateModel(getModel(model), progress);
            }
        } else {
            for (String model: models) {
                // The lookup is limited to the named system, and a missing code throws the same
                // message that getModel uses.
                IDqdConfiguration.IDqdSourceModel m = config.getSystemByCode(system).getModelByCode(model);
                if (m == null)
                    throw new DqdException("Unknown model " + model + ". It hasn't been validated?");
                evaluateModel(m, progress);
            }
        }
    }

    private IDqdConfiguration.IDqdSourceModel getModel(String model) throws DqdException {
        // Returns the first matching code in configuration order across all systems, or throws if
        // none matches.
        return config.getSystems().stream().flatMap(s -> s.getModels().stream()).filter(m -> model.equals(m.getCode())).findFirst().orElseThrow(() -> new DqdException("Unknown model " + model + ". It hasn't been validated?"));
    }

    private void evaluateSystem(IDqdConfiguration.IDqdSystem system, IDqdProcessingReporter progress) throws DqdException {
        evaluate(system, system.getModels(), progress);
    }

    private void evaluateModel(IDqdConfiguration.IDqdSourceModel model, IDqdProcessingReporter progress) throws DqdException {
        evaluate(model.getSystem(), Collections.singletonList(model), progress);
    }

    private void evaluate(IDqdConfiguration.IDqdSystem system, List<IDqdConfiguration.IDqdSourceModel> models, IDqdProcessingReporter progress) throws DqdException {
        final DqdEvalProcessing evalProcessing = new DqdEvalProcessing(models, preferences, evaluation, evalHolderProvider);

        for (IDqdConfiguration.IDqdSourceModel model: models) {
            evaluate(evalProcessing, model, progress);
        }

        // Aggregated tasks are created only after every model has been processed, and each
        // receives the shared processing object.
        final List<IDqdProcessingTask<IDqdRunnableProcessing>> aggregTasks = DqdTaskRegistry.INSTANCE.createTasks(system.getAggregatedOutputsTasks(), system, ctx, IDqdRunnableProcessing.class, services);

        for (IDqdProcessingTask<IDqdRunnableProcessing> task: aggregTasks) {
            DqdEvalProcessing taskProcessing = evalProcessing;

            final IDqdProcessingReporter pr = progress.createSubtask(task.getName());
            pr.taskStarted();
            task.run(taskProcessing, evalHolderProvider, pr);
            pr.taskFinished();
        }
    }

    private void evaluate(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model, IDqdProcessingReporter progress) throws DqdException {
        final IDqdRunContext rCtx = IDqdRunContext.CONTEXT;
        // Acquisition and result calculation both use this name-resolving wrapper over the
        // evaluation's provider.
        final IDqdHolderProvider holderProvider = new TheModelHolderProvider(model, evalHolderProvider);

        final IDqdHolderProviderRtmFactory sourceFactory = DqdRuntimeFactory.retrieveAdaptedFactory(model.getSourceConfigBean());
        final IDqdHolderProviderRtm ds = sourceFactory.create(this.ctx, services.getService(IDqdPlanExecutorProviderFactory.class), model);

        IDqdProcessingReporter pr;

        pr = progress.createSubtask("Data Acquisition");
        pr.taskStarted();
        // Sources write straight into the evaluation's holders. No writer tracking or closing
        // happens here.
        ds.run(rCtx, holderProvider, Collections.emptyMap(), pr);
        pr.taskFinished();

        pr = progress.createSubtask("Data Evaluation");
        pr.taskStarted();
        evaluation.processModel(model.getCode(), processing, pr);
        pr.taskFinished();

        pr = progress.createSubtask("Output records");
        pr.taskStarted();
        final List<IDqdProcessingTask<IDqdRunnableProcessing>> tasks = DqdTaskRegistry.INSTANCE.createTasks(model.getOutputRecordsTasks(), model, ctx, processing.getClass(), services);
        for (IDqdProcessingTask<IDqdRunnableProcessing> task: tasks) {
            final IDqdProcessingReporter tpr = pr.createSubtask(task.getName());
            tpr.taskStarted();
            // A new fallback wrapper is built for each output task. If the model has a single
            // entity "orders", a task asking for "out" gets the "orders" holder.
            task.run(processing, new FallbackSingleEntityModelHolderProvider(model, holderProvider), tpr);
            tpr.taskFinished();
        }
        pr.taskFinished();

        pr = progress.createSubtask("Calculate results");
        pr.taskStarted();
        IDqdProcessingTask<IDqdRunnableProcessing> calcResultTask = getCalculateResultTask(model);
        // Result calculation gets the plain wrapper, so unknown entity names get no single-entity
        // fallback at this step.
        calcResultTask.run(processing, holderProvider, pr);
        pr.taskFinished();
    }

    /**
     * Supplies the function the evaluation uses to build a holder from a record format and a
     * DisposableHolder.
     */
    protected abstract BiFunction<DqdProcRecordFormat, DisposableHolder, IDqdHolder> getHolderCreator();

    /**
     * Supplies the last task run for each model, after its output-record tasks.
     */
    protected abstract IDqdProcessingTask<IDqdRunnableProcessing> getCalculateResultTask(IDqdConfiguration.IDqdSourceModel model);

    private static class TheModelHolderProvider implements IDqdHolderProvider {

        private final IDqdConfiguration.IDqdSourceModel model;
        private final IDqdHolderProvider holderProvider;

        private TheModelHolderProvider(IDqdConfiguration.IDqdSourceModel model, IDqdHolderProvider holderProvider) {
            this.model = model;
            this.holderProvider = holderProvider;
        }

        @Override
        public IDqdHolder getHolder(DqdModelEntity entity) throws DqdException {
            return holderProvider.getHolder(entity);
        }

        public IDqdHolder getHolder(String id) throws DqdException {
            // Whatever getEntityByName returns, including null for an unknown name, is passed
            // straight to the delegate.
            return getHolder(model.getEntityByName(id));
        }
    }

    /**
     * Resolves entities by name, falling back to the model's only entity when the name is unknown.
     */
    private static class FallbackSingleEntityModelHolderProvider implements IDqdHolderProvider {
        private final IDqdConfiguration.IDqdSourceModel model;
        private final IDqdHolderProvider holderProvider;

        private FallbackSingleEntityModelHolderProvider(IDqdConfiguration.IDqdSourceModel model, IDqdHolderProvider holderProvider) {
            this.model = model;
            this.holderProvider = holderProvider;
        }

        @Override
        public IDqdHolder getHolder(DqdModelEntity entity) throws DqdException {
            return holderProvider.getHolder(entity);
        }

        public IDqdHolder getHolder(String id) throws DqdException {
            DqdModelEntity entity = model.getEntityByName(id);
            // The fallback applies only when the name is unknown and the model has exactly one
            // entity. Otherwise null reaches the delegate.
            if (entity == null && model.getEntities().size() == 1) {
                entity = model.getEntities().get(0);
            }
            return getHolder(entity);
        }
    }
}
