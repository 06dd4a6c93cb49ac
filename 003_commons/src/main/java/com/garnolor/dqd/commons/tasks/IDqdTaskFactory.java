/*
 * Builds a processing task for one source model from the record format of each model entity.
 * Building may fail with DqdException.
 */
package com.garnolor.dqd.commons.tasks;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.util.Map;

public interface IDqdTaskFactory<P extends IDqdProcessing> {
    IDqdProcessingTask<P> createTask(IDqdConfiguration.IDqdSourceModel sourceModel, Map<DqdModelEntity, DqdProcRecordFormat> recordFormats) throws DqdException;
}
