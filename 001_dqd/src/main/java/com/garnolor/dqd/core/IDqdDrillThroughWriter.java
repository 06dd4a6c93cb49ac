/*
 * Write side of drill-through storage: stores records under a record Id, links a record Id to a
 * rule with a role or to an aggregation within a dimension combination, and close ends the writer.
 */
package com.garnolor.dqd.core;

import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.io.IOException;

public interface IDqdDrillThroughWriter {
    void writeRecord(final long recordId, final DqdDtRecord dtRecord) throws DqdException;

    void writeRelationRule(final long recId, final long ruleId, final long dimensionCombinationId, final String role)
            throws DqdException;

    void writeRelationAgg(final long recId, final long aggregationId, final long dimensionCombinationId)
            throws DqdException;

    public void close() throws IOException;
}
