package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;

/**
 * Runtime drill-through object.
 * 
 *
 * @param <W> type of writer
 */
public interface IDqdDrillThroughRuntime<W extends IDqdDrillThroughWriter> {
    /**
     * Create new writer for the given model.
     *  
     * @param model model configuration
     * @return writer
     */
    W createWriter(IDqdConfiguration.IDqdSourceModel model) throws DqdException;
}
