/*
 * Builds the main processing task as a composite named DqdCounts. An evaluation task from
 * DqdEvalTaskFactory comes first, followed by a DqdCalculateCountsTask for the same source model.
 */
package com.garnolor.dqd.internal.engine.process.tasks;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.DqdCompositeTask;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.eval.DqdEvalTaskFactory;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Factory creating main processing task
 * @see IDqdTaskFactory
 */
public class DqdTaskFactory implements IDqdTaskFactory<IDqdRunnableProcessing> {

    /**
     * Created once from the services given to the constructor and reused for every createTask
     * call.
     */
    private DqdEvalTaskFactory evalTaskFactory;

    public DqdTaskFactory(DqdProcServices services) {
        evalTaskFactory = new DqdEvalTaskFactory(services);
    }

    /**
     * Creates task required to run dqd.
     * 
     * @param model source model  used in processing
     * @param formats formats of source model entities
     * 
     * @return runnable task
     */
    @Override
    public IDqdProcessingTask<IDqdRunnableProcessing> createTask(IDqdConfiguration.IDqdSourceModel model, Map<DqdModelEntity, DqdProcRecordFormat> formats) throws DqdException {

        IDqdProcessingTask<IDqdProcessing> evalTask = evalTaskFactory.createTask(model, formats);

        // The counting task reads rule and aggregation results from each record, so it is listed
        // after the evaluation task.
        List<IDqdProcessingTask<? super IDqdRunnableProcessing>> tasks
                = Arrays.asList(evalTask, new DqdCalculateCountsTask(model));

        // Raw cast, because the composite's declared type does not match
        // IDqdProcessingTask<IDqdRunnableProcessing>.
        return (IDqdProcessingTask) new DqdCompositeTask(tasks, "DqdCounts");

    }

}
