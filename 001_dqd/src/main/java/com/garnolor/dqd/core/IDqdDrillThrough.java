package com.garnolor.dqd.core;

import com.garnolor.dqd.internal.engine.process.dt.DqdDtFullOuput;

/**
 * Drill-through settings read during processing: how many records to keep per aggregation (0 means
 * disabled), whether plan output is on, and an optional full output target.
 */
public interface IDqdDrillThrough {

    /**
     * Gets number of records that are stored as part of drill-through.
     *
     * @return if drill-through is enabled then number of saved records per each aggregation or 0 if drill-through is
     *         disabled.
     */
    int getSampleSize();

    /**
     * Returns true if output to plan should be enabled.
     * 
     * @return true if plan output should be enabled
     */
    boolean isPlanOutputEnabled();

    /**
     * Gets object used for registering full output.
     * 
     * @return full output object or null if full output should not be written
     */
    DqdDtFullOuput getFullOutput();

}
