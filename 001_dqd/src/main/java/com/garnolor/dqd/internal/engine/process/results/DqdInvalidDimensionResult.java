/*
 * Holds one dimension's result with its count and total, plus a breakdown of invalid records by
 * invalidity reason. It extends the simple result and overrides getInvalidityReasonsResults to
 * return the array given at construction instead of an empty one.
 */
package com.garnolor.dqd.internal.engine.process.results;

import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;

public class DqdInvalidDimensionResult extends DqdSimpleDimensionResult {

    /**
     * Returned as is by the getter, so callers share this array with the object.
     */
    private final DqdInvalidityReasonsResults[] invalidityReasonsResult;

    public DqdInvalidDimensionResult(IDqdDimension.DqdDimensionResult dimensionResult, long count, long total,
        DqdInvalidityReasonsResults[] invalidityReasonsResult) {
        super(dimensionResult, count, total);
        this.invalidityReasonsResult = invalidityReasonsResult;
    }

    @Override
    public DqdInvalidityReasonsResults[] getInvalidityReasonsResults() {
        return invalidityReasonsResult;
    }

    /**
     * Pairs one invalidity reason with the number of records counted for it.
     */
    public static class DqdInvalidityReasonsResults implements IDqdRuleResultsCounter.IDqdInvalidityReasonResult {
        private final DqdInvalidityReason invalidityReason;
        private final long count;

        public DqdInvalidityReasonsResults(DqdInvalidityReason invalidityReason, long count) {
            this.invalidityReason = invalidityReason;
            this.count = count;
        }

        public DqdInvalidityReason getInvalidityReason() {
            return invalidityReason;
        }

        public long getCount() {
            return count;
        }
    }
}
