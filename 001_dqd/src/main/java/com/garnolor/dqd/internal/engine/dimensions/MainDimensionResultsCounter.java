/*
 * Tallies valid and invalid outcomes of one rule and, for invalid ones, how often each invalidity
 * reason applied. addResult takes a code where 0 means valid and n means the n-th reason.
 * getResults returns exactly two results, valid then invalid, both measured against the sum of the
 * two counts, and the invalid one carries the per-reason counts. addResults merges another counter
 * of this class, and getInvalid exposes the running invalid count.
 */
package com.garnolor.dqd.internal.engine.dimensions;

import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.results.DqdInvalidDimensionResult;
import com.garnolor.dqd.internal.engine.process.results.DqdSimpleDimensionResult;

import java.util.List;

/**
 * @see IDqdRuleResultsCounter
 *
 */
public class MainDimensionResultsCounter implements IDqdRuleResultsCounter {
    
    private final List<DqdInvalidityReason> invalidityReasons;
    private final IDqdDimension.DqdDimensionResult validResult;
    private final IDqdDimension.DqdDimensionResult invalidResult;
    
    private long valid;
    private long invalid;
    /**
     * reasonsCounts[i] counts invalidityReasons.get(i); the reasons list fixes the array's length.
     */
    private long[] reasonsCounts;
    
    public MainDimensionResultsCounter(List<DqdInvalidityReason> invalidityReasons,
            IDqdDimension.DqdDimensionResult validResult, IDqdDimension.DqdDimensionResult invalidResult) {
        this.invalidityReasons = invalidityReasons;
        this.validResult = validResult;
        this.invalidResult = invalidResult;
        
        reasonsCounts = new long[invalidityReasons.size()];
    }
    
    @Override
    public void addResult(int result) {
        // 0 means valid, any other value is the 1-based index of the invalidity reason
        if (result == 0) {
            this.valid++;
        } else {
            this.invalid++;
            // With reasons [A, B], code 2 increments invalid and reasonsCounts[1]; a negative code
            // or one above the number of reasons throws ArrayIndexOutOfBoundsException after
            // invalid has already been incremented.
            reasonsCounts[result - 1]++;
        }
    }

    @Override
    public IDqdRuleResult[] getResults() {
        DqdInvalidDimensionResult.DqdInvalidityReasonsResults irr[] = new DqdInvalidDimensionResult.DqdInvalidityReasonsResults[reasonsCounts.length];
        for (int i = 0; i < reasonsCounts.length; i++) {
            irr[i] = new DqdInvalidDimensionResult.DqdInvalidityReasonsResults(invalidityReasons.get(i), reasonsCounts[i]);
        }
        
        // The total counts records, not reasons: for example, 7 valid and 3 invalid give a total
        // of 10.
        long total = this.valid + this.invalid;

        // Position matters: index 0 is always the valid result and index 1 the invalid one.
        IDqdRuleResult[] results = new IDqdRuleResult[2];
        
        results[0] = new DqdSimpleDimensionResult(this.validResult, this.valid, total);
        results[1] = new DqdInvalidDimensionResult(this.invalidResult, this.invalid, total, irr);
        
        return results;
    }

    @Override
    public void addResults(IDqdRuleResultsCounter results) {
        if (!(results instanceof MainDimensionResultsCounter)) throw new IllegalArgumentException("IDqdRuleResultsCounter results is not MainDimensionResultsCounter");
        
        MainDimensionResultsCounter mainResults = (MainDimensionResultsCounter)results;
        
        this.valid += mainResults.valid;
        this.invalid += mainResults.invalid;
        
        // Loops over the other counter's reason count, so both counters must come from the same
        // rule's reasons list or at least one no longer.
        for(int i = 0; i < mainResults.reasonsCounts.length; i++)
            this.reasonsCounts[i] += mainResults.reasonsCounts[i];
    }

    @Override
    public long getInvalid() {
        return this.invalid;
    }
}
