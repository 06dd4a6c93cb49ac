/*
 * Counts how often each result of a generic dimension occurs and turns the counts into result
 * objects measured against the total. addResult takes a zero-based index into the dimension's
 * result list. getResults sums all slots, then pairs each result definition with its count and
 * that total. addResults merges another counter of this class and assumes both were built from
 * lists of the same size.
 */
package com.garnolor.dqd.internal.engine.dimensions;

import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.results.DqdSimpleDimensionResult;

import java.util.List;

/**
 * @see IDqdRuleResultsCounter
 *
 */
public class GenericDimensionResultsCounter implements IDqdRuleResultsCounter {
    
    private final List<IDqdDimension.DqdDimensionResult> dimensionResults;
    /**
     * Slot i counts result i of dimensionResults; the length is fixed at construction.
     */
    private long[] resultsCounts;
    
    public GenericDimensionResultsCounter(List<IDqdDimension.DqdDimensionResult> dimensionResults) {
        this.dimensionResults = dimensionResults;
        resultsCounts = new long[dimensionResults.size()];
    }
    
    @Override
    public void addResult(int result) {
        // Negative codes are dropped, so they affect neither any slot nor the total; an index at
        // or past the list size throws ArrayIndexOutOfBoundsException.
        if (result >= 0) {
            resultsCounts[result]++;
        }
    }

    @Override
    public IDqdRuleResult[] getResults() {
        // The total is recomputed on each call; for example, counts {3, 1, 0} give a total of 4
        // and results of 3, 1 and 0 out of 4.
        long total = 0;
        for(int i = 0; i < resultsCounts.length; i++) {
             total += resultsCounts[i];
        }
        
        IDqdRuleResult[] results = new IDqdRuleResult[resultsCounts.length];
        for(int i = 0; i < resultsCounts.length; i++) {
            results[i] = new DqdSimpleDimensionResult(dimensionResults.get(i), resultsCounts[i], total);
        }
        return results;
    }

    @Override
    public void addResults(IDqdRuleResultsCounter results) {
        if (!(results instanceof GenericDimensionResultsCounter)) throw new IllegalArgumentException("IDqdRuleResultsCounter results is not GenericDimensionResultsCounter");
        
        GenericDimensionResultsCounter genericResults = (GenericDimensionResultsCounter)results;
        
        // Loops over the other counter's length, so that counter must not have more slots than
        // this one.
        for(int i = 0; i < genericResults.resultsCounts.length; i++)
            this.resultsCounts[i] += genericResults.resultsCounts[i];
    }

    @Override
    public long getInvalid() {
        // This counter keeps no valid/invalid split, so it has no invalid count to report.
        throw new UnsupportedOperationException(this.getClass() + " does not support getInvalid()");
    }
}
