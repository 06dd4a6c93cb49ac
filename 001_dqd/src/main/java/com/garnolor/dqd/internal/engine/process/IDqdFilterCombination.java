/*
 * Contract for one combination of filters (rules): it exposes per-rule result counters, valid and
 * invalid counts for each aggregation, rule and aggregation samplers, an optional Long id that can
 * be cleared, and its parent combinations.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.dt.DqdGenericSampler;

/**
 * Representation of a combination of filters (rules)
 */
public interface IDqdFilterCombination {

    IDqdRuleResultsCounter[] getRuleResultsCounters();

    IDqdAggregationResults[] getAggregationResults();

    void initSamplers(int numRules, int[] aggrOptionCounts);

    DqdGenericSampler[] getRuleSamplers();

    DqdGenericSampler[] getAggregationSamplers();

    void setId(Long id);

    Long getId();

    void clearId();

    IDqdFilterCombination[] getParents();

    /**
     * Counts of valid and invalid results of an aggregation
     */
    interface IDqdAggregationResults {

        void addValid();

        void addInvalid();

        /**
         * Adds the other object's valid and invalid counts to this one.
         */
        void addResults(IDqdAggregationResults other);

        long getValid();

        long getInvalid();
    }
}
