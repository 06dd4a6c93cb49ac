package com.garnolor.dqd.internal.engine.process.tasks;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.tasks.IDqdTaskConfig;
import com.garnolor.dqd.core.IDqdContext;

/**
 * Contract for building a task from one configuration type. getConfigType supplies the registry
 * key, supportsProcessing is checked before createTask, and D is the setup data passed to
 * createTask.
 */
public interface IConfigAwareTaskProvider<C extends IDqdTaskConfig, T extends IDqdProcessingTask<? extends IDqdProcessing>, D> {
    Class<C> getConfigType();

    boolean supportsProcessing(Class<? extends IDqdProcessing> processingType);

    T createTask(C configuration, D setupData, IDqdContext context, DqdProcServices services) throws DqdConfigException;
}
