/*
 * Holds one group's per-rule result counters and per-aggregation valid/invalid tallies, and folds
 * another group's tallies into its own slot by slot. The counter at index i belongs to rule
 * instance i, and aggregation slot i to aggregation i, so two combinations can only be merged when
 * both were built from the same factories and the same count.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.DqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;

public class FilterCombination {
    IDqdRuleResultsCounter[] ruleResultsCounters;
    IDqdFilterCombination.IDqdAggregationResults[] aggregationResults;

    public FilterCombination() {

    }

    /**
     * Each factory yields one fresh counter, and aggCount empty aggregation slots are created, so
     * a new combination starts at zero everywhere.
     */
    public FilterCombination(IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCunterFactories, int aggCount) {
        ruleResultsCounters = new IDqdRuleResultsCounter[ruleInstancesResultsCunterFactories.length];
        for (int i = 0; i < ruleInstancesResultsCunterFactories.length; i++) {
            ruleResultsCounters[i] = ruleInstancesResultsCunterFactories[i].createResultsCounter();
        }

        aggregationResults = new DqdFilterCombination.DqdAggregationResults[aggCount];

        for (int i = 0; i < aggCount; i++) {
            aggregationResults[i] = new DqdFilterCombination.DqdAggregationResults();
        }
    }

    public IDqdRuleResultsCounter[] getRuleResultsCounters() {
        return ruleResultsCounters;
    }

    public IDqdFilterCombination.IDqdAggregationResults[] getAggregationResults() {
        return aggregationResults;
    }

    /**
     * Adds element-wise into this object and only reads the argument; the loops run over this
     * object's lengths, so the argument needs at least as many slots or an
     * ArrayIndexOutOfBoundsException follows.
     */
    public void addResults(FilterCombination combination) {
        for (int i = 0; i < ruleResultsCounters.length; i++) {
            ruleResultsCounters[i].addResults(combination.ruleResultsCounters[i]);
        }

        for (int i = 0; i < aggregationResults.length; i++) {
            aggregationResults[i].addResults(combination.aggregationResults[i]);
        }
    }
}
