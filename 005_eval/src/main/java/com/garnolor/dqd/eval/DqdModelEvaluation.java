/*
 * Gathers what is needed to evaluate one source model: the model, a record format per entity, and
 * the task built from them. The formats are created before the task because the task factory
 * receives them. Formats are built in two passes: first one per entity, then each resolves its
 * child serializers against the complete map.
 */
package com.garnolor.dqd.eval;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DqdModelEvaluation {
    private final IDqdConfiguration.IDqdSourceModel model;
    private final Map<DqdModelEntity, DqdProcRecordFormat> formats;
    private final IDqdProcessingTask<IDqdProcessing> evalTasksRunner;

    public DqdModelEvaluation(IDqdConfiguration.IDqdSourceModel model, IDqdTaskFactory<IDqdProcessing> factory) throws DqdException {
        this.model = model;
        // Must run before createTask, since the factory reads the formats.
        this.formats = createFormats(model.getEntities(), model.getAggregations());
        this.evalTasksRunner = factory.createTask(model, formats);
    }

    private Map<DqdModelEntity, DqdProcRecordFormat> createFormats(List<DqdModelEntity> entities, List<DqdAggregation> aggregations) {
        Map<DqdModelEntity, DqdProcRecordFormat> formats = new HashMap<>();
        entities.forEach(entity -> {
            // put returns the previous format for the entity, which is null unless the entity
            // appears twice. The returned value is not used.
            DqdProcRecordFormat format = formats.put(entity, new DqdProcRecordFormat(entity, aggregations));
        });

        // A second pass is needed because a format can look up other entities' formats only once
        // all of them exist.
        formats.values().forEach(format -> format.resolveChildSerializers(formats));

        return formats;
    }

    public IDqdConfiguration.IDqdSourceModel getModel() {
        return model;
    }

    public Map<DqdModelEntity, DqdProcRecordFormat> getFormats() {
        return this.formats;
    }

    public IDqdProcessingTask<IDqdProcessing> getEvalTasksRunner() {
        return evalTasksRunner;
    }
}
