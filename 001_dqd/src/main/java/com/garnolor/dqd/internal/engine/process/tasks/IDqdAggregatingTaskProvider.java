package com.garnolor.dqd.internal.engine.process.tasks;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.tasks.IDqdAggregatedOutputTaskConfig;

/**
 * Provider contract for aggregated-output task configurations, whose setup data passed to
 * createTask is the IDqdSystem.
 */
public interface IDqdAggregatingTaskProvider<C extends IDqdAggregatedOutputTaskConfig, T extends IDqdProcessingTask<? extends IDqdProcessing>>
        extends IConfigAwareTaskProvider<C, T, IDqdConfiguration.IDqdSystem> {
}
