/*
 * Immutable value holding a dimension result with its count and total, with no per-reason
 * breakdown of invalid records.
 */
package com.garnolor.dqd.internal.engine.process.results;

import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;

public class DqdSimpleDimensionResult implements IDqdRuleResultsCounter.IDqdRuleResult {
    private final IDqdDimension.DqdDimensionResult dimensionResult;
    private final long count;
    private final long total;

    public DqdSimpleDimensionResult(IDqdDimension.DqdDimensionResult dimensionResult, long count, long total) {
        this.dimensionResult = dimensionResult;
        this.count = count;
        this.total = total;
    }

    @Override
    public IDqdDimension.DqdDimensionResult getDimensionResult() {
        return dimensionResult;
    }

    public long getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Returns a new zero-length array on every call, so callers can loop over it without a null
     * check; DqdInvalidDimensionResult overrides this with real reason counts.
     */
    @Override
    public IDqdRuleResultsCounter.IDqdInvalidityReasonResult[] getInvalidityReasonsResults() {
        return new IDqdRuleResultsCounter.IDqdInvalidityReasonResult[0];
    }
}
