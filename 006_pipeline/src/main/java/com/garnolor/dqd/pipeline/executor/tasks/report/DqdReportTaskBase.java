package com.garnolor.dqd.pipeline.executor.tasks.report;

import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.pipeline.executor.eval.DqdConfigLinker;

import java.util.Map;

/**
 * Common step for report tasks: removes links and ids left in the configuration and processing
 * before a task links them again.
 */
public abstract class DqdReportTaskBase implements IDqdProcessingTask<IDqdRunnableProcessing> {

    /**
     * Covers every model of every system in the configuration, not only the task's own system, and
     * clears the id of each filter combination of each model the processing holds.
     */
    protected void unlink(DqdConfiguration configuration, IDqdRunnableProcessing processing) {
        // prepare configuration
        DqdConfigLinker.unlinkConfig(configuration);

        // create combination mapping
        for (IDqdConfiguration.IDqdSystem system : configuration.getSystems()) {
            for (IDqdConfiguration.IDqdSourceModel model : system.getModels()) {
                // match filters and combinations
                model.unlinkAllFilters();

                IDqdFilterCombinationMap filterCombinations = processing.getFilterCombinations(model);
                if (filterCombinations == null)
                    continue;
                for (Map.Entry<Object[], IDqdFilterCombination> filterVariation : filterCombinations.getAll().entrySet()) {
                    filterVariation.getValue().clearId();
                }
            }
        }
    }

}
