/*
 * Runs data-quality evaluation for all configured systems, one named system, or a list of named
 * models. Each model goes through four steps in order: source data is written into writers
 * obtained from the evaluation's holder provider, the model is evaluated, its output-record tasks
 * run, and then a count task runs. After every model in the list has finished, the system's
 * aggregated-output tasks run. The services, evaluation and holder provider are built once in the
 * constructor and shared by every run. Acquisition writes go through a consumer provider that
 * hands out at most one writer per entity and closes all of them before evaluation starts.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdRunContext;
import com.garnolor.dqd.eval.DqdEvaluation;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.tasks.DqdCalculateCountsTask;
import com.garnolor.dqd.internal.engine.process.tasks.DqdTaskRegistry;
import com.garnolor.dqd.internal.factory.DqdRuntimeFactory;
import com.garnolor.dqd.internal.factory.IDqdHolderProviderRtmFactory;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutorDqdEvalProcessor {

    private final DqdConfiguration config;
    private final IDqdContext ctx;
    private final DqdProcServices services;
    private final DqdEvaluation evaluation;
    private final IDqdHolderProvider evalHolderProvider;
    private final DqdPreferencesBean preferences;

    public ExecutorDqdEvalProcessor(DqdConfiguration config, IDqdContext ctx) throws DqdException {
        this.config = config;
        this.ctx = ctx;

        // Services are built first because DqdEvaluation takes them in its constructor.
        this.services = ExecutorDqdEvalLocalProcessor.createServices(ctx);

        this.evaluation = new DqdEvaluation(config, services);
        // Every step writes or reads through this single provider, so holders filled during
        // acquisition are the ones that evaluation, output tasks and counting later see.
        this.evalHolderProvider = evaluation.getHolderProvider();

        this.preferences = config.getConfigBean().getPreferences();
    }

    /**
     * The arguments pick what runs. evaluate(null, null, p) runs every system. evaluate("S1",
     * {"m1"}, p) runs all of S1 and ignores the model list whenever a system is given.
     * evaluate(null, {"a","b"}, p) runs each model alone, so each model's system-level aggregated
     * tasks run once per model.
     */
    public void evaluate(String system, String[] models, IDqdProcessingReporter progress) throws DqdException {
        if (system == null && (models == null || models.length == 0)) {
            for (IDqdConfiguration.IDqdSystem dqdSystem: config.getSystems()) {
                evaluateSystem(dqdSystem, progress);
            }
        } else if (system != null) {
            evaluateSystem(config.getSystemByCode(system), progress);
        } else {
            for (String model: models) {
                evaluateModel(getModel(model), progress);
            }
        }
    }

    private void evaluateSystem(IDqdConfiguration.IDqdSystem system, IDqdProcessingReporter progress) throws DqdException {
        evaluate(system, system.getModels(), progress);
    }

    private void evaluateModel(IDqdConfiguration.IDqdSourceModel model, IDqdProcessingReporter progress) throws DqdException {
        evaluate(model.getSystem(), Collections.singletonList(model), progress);
    }

    /**
     * One DqdEvalProcessing covers the whole model list. The aggregated tasks are created before
     * any model runs, so a failure while creating them stops the run before any data is acquired.
     */
    private void evaluate(IDqdConfiguration.IDqdSystem system, List<IDqdConfiguration.IDqdSourceModel> models, IDqdProcessingReporter progress) throws DqdException {
        final DqdEvalProcessing evalProcessing = new DqdEvalProcessing(models, preferences, evaluation, evalHolderProvider);

        final List<IDqdProcessingTask<IDqdRunnableProcessing>> aggregTasks = DqdTaskRegistry.INSTANCE.createTasks(system.getAggregatedOutputsTasks(), system, ctx, IDqdRunnableProcessing.class, services);

        for (IDqdConfiguration.IDqdSourceModel model: models) {
            evaluate(evalProcessing, model, progress);
        }

        for (IDqdProcessingTask<IDqdRunnableProcessing> task: aggregTasks) {
            // The same processing object that every model in the list went through is handed to
            // each aggregated task, so these tasks run only after all models are done.
            DqdEvalProcessing taskProcessing = evalProcessing;

            final IDqdProcessingReporter pr = progress.createSubtask(task.getName());
            pr.taskStarted();
            task.run(taskProcessing, evalHolderProvider, pr);
            pr.taskFinished();
        }
    }

    /**
     * The steps must stay in this order: evaluation reads what acquisition wrote, output tasks
     * read what evaluation produced, and counting runs last.
     */
    private void evaluate(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model, IDqdProcessingReporter progress) throws DqdException {
        final IDqdRunContext rCtx = IDqdRunContext.CONTEXT;

        IDqdProcessingReporter pr;

        pr = progress.createSubtask("Data Acquisition");
        pr.taskStarted();
        // The runtime factory is chosen from the model's source configuration bean, so each model
        // can read from a different kind of source.
        final IDqdHolderProviderRtmFactory sourceFactory = DqdRuntimeFactory.retrieveAdaptedFactory(model.getSourceConfigBean());
        final IDqdHolderProviderRtm ds = sourceFactory.create(this.ctx, services.getService(IDqdPlanExecutorProviderFactory.class), model);
        // Try-with-resources closes every writer handed out during ds.run as soon as acquisition
        // ends, even if ds.run throws, and before Data Evaluation reads the holders.
        try (TheConsumerHolderProvider consumerProvider = new TheConsumerHolderProvider(model, evalHolderProvider)) {
            ds.run(rCtx, consumerProvider, Collections.emptyMap(), pr);
        }
        pr.taskFinished();

        pr = progress.createSubtask("Data Evaluation");
        pr.taskStarted();
        // The model is identified to the evaluation by its code, not by the model object.
        evaluation.processModel(model.getCode(), processing, pr);
        pr.taskFinished();

        pr = progress.createSubtask("Output records");
        pr.taskStarted();
        // Tasks are created for the runtime class of the processing object, so the registry can
        // match tasks against DqdEvalProcessing rather than the interface.
        final List<IDqdProcessingTask<IDqdRunnableProcessing>> tasks = DqdTaskRegistry.INSTANCE.createTasks(model.getOutputRecordsTasks(), model, ctx, processing.getClass(), services);
        for (IDqdProcessingTask<IDqdRunnableProcessing> task: tasks) {
            final IDqdProcessingReporter tpr = pr.createSubtask(task.getName());
            tpr.taskStarted();
            task.run(processing, evalHolderProvider, tpr);
            tpr.taskFinished();
        }
        pr.taskFinished();

        pr = progress.createSubtask("Calculate results");
        pr.taskStarted();
        // A fresh count task is built for each model and reads the model's holders through the
        // shared provider.
        DqdCalculateCountsTask calcCountsTask = new DqdCalculateCountsTask(model);
        calcCountsTask.run(processing, evalHolderProvider, pr);
        pr.taskFinished();
    }

    private IDqdConfiguration.IDqdSourceModel getModel(String model) throws DqdException {
        // Searches every system's models in configuration order and returns the first whose code
        // matches, so a code used in two systems resolves to the earlier one. No match throws
        // DqdException.
        return config.getSystems().stream().flatMap(s -> s.getModels().stream()).filter(m -> model.equals(m.getCode())).findFirst().orElseThrow(() -> new DqdException("Unknown model " + model + ". It hasn't been validated?"));
    }

    /**
     * Inner class that adapts the evaluation's provider: the holder returned for each entity is
     * cast to IDqdRecordHolder, and a ClassCastException follows if it is not one.
     */
    private class TheRecordHolderProvider implements IDqdHolderProvider {

        protected final IDqdConfiguration.IDqdSourceModel model;
        private final IDqdHolderProvider holderProvider;

        private TheRecordHolderProvider(IDqdConfiguration.IDqdSourceModel model, IDqdHolderProvider holderProvider) {
            this.model = model;
            this.holderProvider = holderProvider;
        }

        protected IDqdRecordHolder getRecordHolder(DqdModelEntity entity) throws DqdException {
            return (IDqdRecordHolder) holderProvider.getHolder(entity);
        }

        @Override
        public IDqdHolder getHolder(DqdModelEntity entity) throws DqdException {
            return getRecordHolder(entity);
        }

        /**
         * An unknown name throws, with the concrete class name in the message. Resolution goes
         * through getHolder(entity), so on a TheConsumerHolderProvider a lookup by name also
         * creates and registers a writer.
         */
        public IDqdHolder getHolder(String id) throws DqdException {
            DqdModelEntity entity = model.getEntityByName(id);

            if (entity == null) {
                throw new DqdException(MessageFormat.format("Unknown entity {0} requested in {1}", id, this.getClass().getSimpleName()));
            }

            return getHolder(entity);
        }
    }

    private class TheConsumerHolderProvider extends TheRecordHolderProvider implements AutoCloseable {

        /**
         * Tracks the writer handed out for each entity; close() uses it to find everything to
         * close.
         */
        private final Map<DqdModelEntity, TheRecordConsumer> writers = new HashMap<>();

        public TheConsumerHolderProvider(IDqdConfiguration.IDqdSourceModel model, IDqdHolderProvider holderProvider) {
            super(model, holderProvider);
        }

        @Override
        public IDqdHolder getHolder(DqdModelEntity entity) throws DqdException {
            // Each entity may be requested only once per acquisition. A second request throws
            // instead of opening a second writer on the same holder.
            if (writers.containsKey(entity)) {
                throw new DqdException(MessageFormat.format("Duplicate request of writer for entity {0} in {1}", entity.getId(), this.getClass().getSimpleName()));
            }

            final IDqdRecordHolder holder = getRecordHolder(entity);
            // The consumer takes its format from the target holder, so sources write records in
            // the layout the evaluation expects.
            TheRecordConsumer out = new TheRecordConsumer(holder.getFormat(), holder.createWriter());
            writers.put(entity, out);

            return out;
        }

        @Override
        public void close() throws DqdException {
            for (TheRecordConsumer cons: writers.values()) {
                cons.close();
            }
            writers.clear();
        }
    }

    /**
     * Adapts a holder's writer to the record-consumer interface that sources write into.
     */
    private static class TheRecordConsumer implements IDqdHolder.IDqdRecordConsumer {

        private final DqdProcRecordFormat format;
        private final IDqdRecordHolder.IDqdRecordWriter writer;

        private TheRecordConsumer(DqdProcRecordFormat format, IDqdRecordHolder.IDqdRecordWriter writer) throws DqdException {
            this.format = format;
            this.writer = writer;
        }

        public DqdProcRecordFormat getFormat() {
            return format;
        }

        /**
         * The method declares no checked exceptions, so a DqdException from the writer is rethrown
         * wrapped in an unchecked RuntimeException.
         */
        public void addRecord(IDqdProcRecord rec) {
            try {
                writer.addRecord(rec);
            } catch (DqdException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Reports what the writer says it has written, not what was passed to addRecord.
         */
        public long getRecordCount() {
            return writer.getWrittenRecordCount();
        }

        private void close() throws DqdException {
            writer.close();
        }
    }
}
