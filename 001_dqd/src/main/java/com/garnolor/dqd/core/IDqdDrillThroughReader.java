/*
 * Read access to drill-through records, fetched for a dimension combination together with either a
 * rule Id or an aggregation Id, plus a check whether the given aggregations have drill-down data.
 */
package com.garnolor.dqd.core;

import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.datamart.filters.DimCombIdWrapper;

import java.util.List;

public interface IDqdDrillThroughReader {
    List<DqdDtRecord> findForRule(final DimCombIdWrapper dimCombId, final long ruleId) throws DqdException;

    List<DqdDtRecord> findForAggregation(final DimCombIdWrapper dimCombId, final long aggregationId)
            throws DqdException;

    boolean agrgsHasDrillDown(final DimCombIdWrapper dimCombId, final Long[] aggregationId) throws DqdException;
}
