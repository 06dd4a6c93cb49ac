/*
 * Assembles the evaluation work for one source model into a single composite task named DqdEval.
 * For each entity, createTask appends a rules task and a rule-results task, then optionally a join
 * task and an aggregation task. Each task gets the record format looked up for its entity in the
 * supplied map.
 */
package com.garnolor.dqd.spark.engine;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.DqdCompositeTask;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.eval.IDqdEvalTaskFactory;
import com.garnolor.dqd.eval.factory.DqdEvalRuntimeFactory;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkCalculateAggregationsTask;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkJoinEntitiesTask;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkProcessEntityRulesTask;
import com.garnolor.dqd.spark.engine.process.tasks.DqdSparkRuleResultsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DqdEvalSparkTaskFactory implements IDqdEvalTaskFactory {

    private final DqdProcServices services;
    /**
     * Created once from the services in the constructor and shared by every rules task and join
     * task from every createTask call.
     */
    private final DqdEvalRuntimeFactory evalRuntimeFactory;

    public DqdEvalSparkTaskFactory(DqdProcServices services) {
        this.services = services;
        evalRuntimeFactory = new DqdEvalRuntimeFactory(services);
    }

    public IDqdProcessingTask<IDqdProcessing> createTask(IDqdConfiguration.IDqdSourceModel model, Map<DqdModelEntity, DqdProcRecordFormat> formats) throws DqdException {
        List<IDqdProcessingTask<? super IDqdProcessing>> tasks = new ArrayList<>();

        // Tasks are appended in getEntities order, rules before results for each entity. For
        // example, two entities, a central entity with relationships and a top aggregation give
        // six tasks: four per-entity tasks, then the join task, then the aggregation task.
        for (DqdModelEntity entity : model.getEntities()) {
            tasks.add(new DqdSparkProcessEntityRulesTask(services, entity, evalRuntimeFactory, formats.get(entity)));
            tasks.add(new DqdSparkRuleResultsTask(entity, formats.get(entity)));
        }

        DqdModelEntity centralEntity = model.getCentralEntity();
        // The join step is added only when the central entity declares relationships; the
        // aggregation step below is added only when the model has a top aggregation.
        if (!centralEntity.getRelationships().isEmpty()) {
            tasks.add(new DqdSparkJoinEntitiesTask(evalRuntimeFactory, centralEntity, formats));
        }

        DqdAggregation topAggregation = model.getTopAggregation();
        if (topAggregation != null) {
            tasks.add(new DqdSparkCalculateAggregationsTask(centralEntity, formats.get(centralEntity), topAggregation));
        }

        return new DqdCompositeTask<>(tasks, "DqdEval");
    }

}
