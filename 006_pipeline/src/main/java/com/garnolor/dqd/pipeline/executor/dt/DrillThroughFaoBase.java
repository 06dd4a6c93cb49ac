package com.garnolor.dqd.pipeline.executor.dt;

import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.pipeline.executor.fao.FaoBase;

/**
 * Base class for DT file access objects. 
 * 
 */
public abstract class DrillThroughFaoBase<T> extends FaoBase<T> {
    /**
     * Adds nothing to FaoBase and only gives the two drill-through tables a common type.
     */
    public DrillThroughFaoBase(IResource file, String[] columnNames) {
        super(file, columnNames);
    }
}
