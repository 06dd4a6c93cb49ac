package com.garnolor.dqd.internal.engine.process.tasks;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.tasks.IDqdOutputTaskConfig;

/**
 * Provider contract for output task configurations whose setup data is the source model, as used
 * by the CSV writer and plan output tasks.
 */
public interface IDqdOutputRecordsTaskProvider<C extends IDqdOutputTaskConfig, T extends IDqdProcessingTask<? extends IDqdProcessing>>
        extends IConfigAwareTaskProvider<C, T, IDqdConfiguration.IDqdSourceModel> {
}
