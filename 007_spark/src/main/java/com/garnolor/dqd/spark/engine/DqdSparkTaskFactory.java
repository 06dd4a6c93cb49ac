/*
 * Builds the full Spark task tree for one source model. An inner composite named DqdEval holds the
 * evaluation tasks and is followed by a counts task for the central entity, both inside an outer
 * composite named DqdCounts. The services are created once in the constructor from the context and
 * the plan executor factory via ExecutorDqdEvalSparkProcessor, and all trees this factory produces
 * share them.
 */
package com.garnolor.dqd.spark.engine;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.DqdCompositeTask;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.eval.factory.DqdEvalRuntimeFactory;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.spark.ExecutorDqdEvalSparkProcessor;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkCalculateAggregationsTask;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkCalculateCountsTask;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkJoinEntitiesTask;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkProcessEntityRulesTask;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkRuleResultsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DqdSparkTaskFactory implements IDqdTaskFactory<IDqdRunnableProcessing> {

    private final DqdProcServices services;

    public DqdSparkTaskFactory(IDqdContext ctx, IDqdPlanExecutorProviderFactory planExecutorFactory) {
        this.services = ExecutorDqdEvalSparkProcessor.createServices(ctx, planExecutorFactory);
    }

    public IDqdProcessingTask<IDqdRunnableProcessing> createTask(IDqdConfiguration.IDqdSourceModel model, Map<DqdModelEntity, DqdProcRecordFormat> formats) throws DqdException {
        List<IDqdProcessingTask<? super IDqdRunnableProcessing>> evalTasks = new ArrayList<>();
        List<IDqdProcessingTask<? super IDqdRunnableProcessing>> tasks = new ArrayList<>();


        // A new evaluation runtime factory is created on each createTask call and shared only by
        // the rules and join tasks of this tree.
        DqdEvalRuntimeFactory evalRuntimeFactory = new DqdEvalRuntimeFactory(services);
        // Evaluation tasks are listed per entity in getEntities order, rules then results,
        // followed by the join task when the central entity has relationships and the aggregation
        // task when a top aggregation exists.
        for (DqdModelEntity entity : model.getEntities()) {
            evalTasks.add(new DqdSparkProcessEntityRulesTask(services, entity, evalRuntimeFactory, formats.get(entity)));
            evalTasks.add(new DqdSparkRuleResultsTask(entity, formats.get(entity)));
        }

        DqdModelEntity centralEntity = model.getCentralEntity();
        if (!centralEntity.getRelationships().isEmpty()) {
            evalTasks.add(new DqdSparkJoinEntitiesTask(evalRuntimeFactory, centralEntity, formats));
        }

        DqdAggregation topAggregation = model.getTopAggregation();
        if (topAggregation != null) {
            evalTasks.add(new DqdSparkCalculateAggregationsTask(centralEntity, formats.get(centralEntity), topAggregation));
        }

        // The outer list always holds exactly two children: the eval composite and the counts
        // task. For example, one entity without relationships or aggregation gives an inner list
        // of two tasks inside it.
        tasks.add(new DqdCompositeTask<>(evalTasks, "DqdEval"));

        DqdProcRecordFormat centralEntityrecordFormat = formats.get(centralEntity);
        // The counts task receives the whole model along with the central entity's record format.
        tasks.add(new DqdSparkCalculateCountsTask(centralEntity, centralEntityrecordFormat, model));

        return new DqdCompositeTask<>(tasks, "DqdCounts");
    }
}
