/*
 * Computes a single combination of rule and aggregation results over all records, with no grouping
 * by filter columns. The constructor resolves one counter factory per rule instance; run has each
 * partition produce one partial FilterCombination, reduces these into one, and wraps the total in
 * AdaptedNoFilterCombinationMap, which copies it into a DqdFilterCombination and returns that same
 * object for every record.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.DqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NoFilterCombinationRunner implements FilterCombinationsRunner {
    protected final IDqdRule.IDqdRuleInstance[] ruleInstances;
    protected final IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories;

    protected final int aggCount;

    public NoFilterCombinationRunner(DqdProcRecordFormat recordFormat) {
        ruleInstances = recordFormat.getRuleInstanceList();
        ruleInstancesResultsCounterFactories = new IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[ruleInstances.length];
        for (int i = 0; i < ruleInstances.length; i++) {
            ruleInstancesResultsCounterFactories[i] = FilterCombinationManagerFactory.createResultsCounterFactory(ruleInstances[i]);
        }
        aggCount = recordFormat.getAggregationCount();
    }

    @Override
    public IDqdFilterCombinationMap run(IRdd<IDqdProcRecord> centralEntityRDD) {
        FilterCombination filterCombination;
        // With zero partitions the reduce would have no elements, so an empty combination is used
        // instead; partitions that exist but hold no records still yield one empty combination
        // each from the mapper.
        if (centralEntityRDD.toRdd().partitions() <= 0) {
            filterCombination = new FilterCombination(ruleInstancesResultsCounterFactories, aggCount);
        } else {
            IRdd<FilterCombination> filtersRDD =  centralEntityRDD.mapPartitions(new NoFilterMapper(ruleInstancesResultsCounterFactories, aggCount));
            // The reducer folds every partition's combination into the first one it receives, so
            // the result is the total over all records.
            filterCombination = filtersRDD.toRdd().reduce(new NoFilterReducer());
        }
        return new AdaptedNoFilterCombinationMap(filterCombination, aggCount, ruleInstances);
    }

    /**
     * Mutates and returns the first argument; the second is only read.
     */
    static class NoFilterReducer implements IRddFunction2<FilterCombination, FilterCombination, FilterCombination> {
        private static final long serialVersionUID = -6989091172482413901L;

        @Override
        public FilterCombination call(FilterCombination filterComb1, FilterCombination filterComb2) throws Exception {
            filterComb1.addResults(filterComb2);
            return filterComb1;
        }
    }


    /**
     * Emits exactly one combination per partition, even for a partition with no records, so each
     * partition contributes one element to the reduce.
     */
    static class NoFilterMapper implements IRddFunction<Iterator<IDqdProcRecord>, Iterator<FilterCombination>> {
        private static final long serialVersionUID = 2733206052522078565L;

        IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories;

        int aggCount;

        public NoFilterMapper(IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories, int aggCount) {
            this.aggCount = aggCount;
            this.ruleInstancesResultsCounterFactories = ruleInstancesResultsCounterFactories;
        }

        NoFilterMapper() {

        }

        @Override
        public Iterator<FilterCombination> call(Iterator<IDqdProcRecord> records) throws Exception {

            FilterCombination filterCombination = new FilterCombination(ruleInstancesResultsCounterFactories, aggCount);
            while (records.hasNext()) {
                IDqdProcRecord record = records.next();
                int[] ruleResults = record.getRuleResults();
                IDqdRuleResultsCounter[] rrc = filterCombination.getRuleResultsCounters();
                // Rule result i goes to counter i, so the record's rule results must follow
                // rule-instance order and have at least as many entries as there are counters.
                for (int i = 0; i < rrc.length; i++) {
                    rrc[i].addResult(ruleResults[i]);
                }
                Boolean[] aggResults = record.getAggResults();
                IDqdFilterCombination.IDqdAggregationResults[] ar = filterCombination.getAggregationResults();
                for (int i = 0; i < ar.length; i++) {
                    // A null aggregation flag would throw NullPointerException on unboxing.
                    if (aggResults[i]) ar[i].addValid(); else ar[i].addInvalid();
                }
            }
            return Collections.singletonList(filterCombination).iterator();
        }
    }

    /**
     * Wraps the single total as a map with one entry, so callers can handle the unfiltered case
     * through the same IDqdFilterCombinationMap methods as the filtered one.
     */
    protected static class AdaptedNoFilterCombinationMap  implements IDqdFilterCombinationMap {
        DqdFilterCombination filterCombination;

        public AdaptedNoFilterCombinationMap(FilterCombination filterComb, int aggCount, IDqdRule.IDqdRuleInstance[] ruleInstances) {
            // Starts from an empty DqdFilterCombination and adds the Spark-side counts into it
            // slot by slot, rules and aggregations alike.
            filterCombination = new DqdFilterCombination(ruleInstances, aggCount);
            DqdFilterCombination.DqdAggregationResults[] aggregationResults = filterCombination.getAggregationResults();
            IDqdFilterCombination.IDqdAggregationResults[] sparkAggResults = filterComb.getAggregationResults();

            for (int i = 0; i < aggregationResults.length; i++) {
                aggregationResults[i].addResults(sparkAggResults[i]);
            }

            IDqdRuleResultsCounter[] dqdRuleResults = filterCombination.getRuleResultsCounters();
            IDqdRuleResultsCounter[] sparkRuleResults = filterComb.getRuleResultsCounters();
            for (int i = 0; i < dqdRuleResults.length; i++) {
                dqdRuleResults[i].addResults(sparkRuleResults[i]);
            }
        }

        @Override
        public DqdFilterCombination getForRecord(IDqdProcRecord record) {
            return filterCombination;
        }

        public void computeParents() {}

        @Override
        public Map<Object[], IDqdFilterCombination> getAll() {
            // An empty key array stands for the one unfiltered group, matching the constant size
            // of 1.
            Object[] key = new Object[0];
            Map<Object[], IDqdFilterCombination> allFCs = new HashMap<>();
            allFCs.put(key, filterCombination);
            return allFCs;
        }

        @Override
        public long size() {
            return 1;
        }
    }
}
