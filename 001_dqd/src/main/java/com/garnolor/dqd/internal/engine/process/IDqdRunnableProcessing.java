/*
 * Processing that has been prepared to run: run reports through the given reporter, and the object
 * exposes its effective and start dates, runtime preferences, and the record holder for each model
 * entity. It also keeps a filter-combination map for each source model, which can be read and
 * replaced, and a drill-through flag. It is released through dispose.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.util.Date;

/**
 * Structure describing prepared processing.
 */
public interface IDqdRunnableProcessing extends IDqdProcessing {

    void run(IDqdProcessingReporter processingReporter) throws DqdException;

    Date getEffectiveDate();

    Date getStartDate();

    IDqdRuntimePreferences getPreferences();

    IDqdRecordHolder getRecordHolder(DqdModelEntity sourceModel);

    IDqdFilterCombinationMap getFilterCombinations(IDqdConfiguration.IDqdSourceModel sourceModel);

    void setFilterCombinations(IDqdConfiguration.IDqdSourceModel sourceModel, IDqdFilterCombinationMap map);

    boolean isDrillThroughEnabled();

    /**
     * Dispose processing resources.
     */
    void dispose();
}
