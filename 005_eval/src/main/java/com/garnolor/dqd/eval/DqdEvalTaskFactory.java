/*
 * Builds the evaluation pipeline for one source model as a single composite task named "DqdEval".
 * Each entity gets a rule-processing task followed by a rule-results task, and both receive that
 * entity's record format from the supplied map. A join task follows only when the central entity
 * has relationships. An aggregation task comes last, and only when the model has a top
 * aggregation. The rule and join tasks share one runtime factory, which is built once from the
 * services.
 */
package com.garnolor.dqd.eval;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.DqdCompositeTask;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.eval.factory.DqdEvalRuntimeFactory;
import com.garnolor.dqd.eval.factory.IDqdEvalRuntimeFactory;
import com.garnolor.dqd.eval.process.tasks.DqdCalculateAggreggationsTask;
import com.garnolor.dqd.eval.process.tasks.DqdJoinEntitiesTask;
import com.garnolor.dqd.eval.process.tasks.DqdProcessEntityRulesTask;
import com.garnolor.dqd.eval.process.tasks.DqdRuleResultsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DqdEvalTaskFactory implements IDqdTaskFactory<IDqdProcessing> {
    /**
     * Created once per task factory and handed to every rule-processing and join task it creates,
     * so all of them build rule runtimes through the same provider registry.
     */
    private IDqdEvalRuntimeFactory planExecutorFactory;

    public DqdEvalTaskFactory(DqdProcServices services) {
        this.planExecutorFactory = new DqdEvalRuntimeFactory(services);
    }

    @Override
    public IDqdProcessingTask<IDqdProcessing> createTask(IDqdConfiguration.IDqdSourceModel model, Map<DqdModelEntity, DqdProcRecordFormat> formats) throws DqdException {
        List<IDqdProcessingTask<? super IDqdProcessing>> tasks = new ArrayList<>();
        for (DqdModelEntity entity : model.getEntities()) {
            // The format is looked up by entity in the caller's map. An entity missing from the
            // map passes null to both tasks for that entity.
            tasks.add(new DqdProcessEntityRulesTask(this.planExecutorFactory, entity, formats.get(entity)));
            tasks.add(new DqdRuleResultsTask(entity, formats.get(entity)));
        }
        DqdModelEntity centralEntity = model.getCentralEntity();
        // A central entity with no relationships has nothing to join, so the join step is left out
        // of the pipeline entirely.
        if (!centralEntity.getRelationships().isEmpty()) {
            tasks.add(new DqdJoinEntitiesTask(this.planExecutorFactory, centralEntity));
        }
        DqdAggregation topAggregation = model.getTopAggregation();
        if (topAggregation != null) {
            tasks.add(new DqdCalculateAggreggationsTask(centralEntity, topAggregation));
        }
        // The composite is cast through the raw type so its element type fits the
        // IDqdProcessing-typed return.
        return (IDqdProcessingTask) new DqdCompositeTask(tasks, "DqdEval");
    }
}
