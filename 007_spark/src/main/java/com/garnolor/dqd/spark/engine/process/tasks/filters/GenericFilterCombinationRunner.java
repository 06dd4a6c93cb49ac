/*
 * Counts rule and aggregation results per filter key across a distributed dataset in two stages.
 * Each partition gets its own manager from the factory, adds every record into the combination for
 * that record's key, and emits all combinations including parent rollups. reduceByKeyLocally then
 * merges the entries with equal keys into one map that is returned. The manager decides what the
 * keys are; this class only wires the counting and the merge.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqc.tasks.common.spark.IPairRdd;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;

import java.util.Iterator;
import java.util.Map;

/** Should be used for executing filter combinations computations.
 * You need to instantiate properly factory {@link FilterCombinationManagerFactory}
 */
class GenericFilterCombinationRunner {
    private final FilterCombinationManagerFactory filterCombinationManagerFactory;

    public GenericFilterCombinationRunner(FilterCombinationManagerFactory filterCombinationManagerFactory) {
        this.filterCombinationManagerFactory = filterCombinationManagerFactory;
    }

    /**
     * A key can appear in the output of several partitions and, through parent rollups, several
     * times within one partition; the reducer adds all of those together into a single combination
     * per key.
     */
    public Map<Object, FilterCombination> runComputation(IRdd<IDqdProcRecord> centralEntityRDD) {
        IPairRdd<Object, FilterCombination> filtersRDD = centralEntityRDD.mapPartitionsToPair(new ToFilterPartitionMapper(filterCombinationManagerFactory));
        Map<Object, FilterCombination> filterCombinationsMap = filtersRDD.toRdd().reduceByKeyLocally(new GenericFilterReducer());

        return filterCombinationsMap;
    }
    /**
     * Mutates and returns the first argument; the second is only read, which is why parent
     * combinations emitted by the manager are separate objects.
     */
    static class GenericFilterReducer implements IRddFunction2<FilterCombination, FilterCombination, FilterCombination> {
        private static final long serialVersionUID = -2390804226057706161L;

        @Override
        public FilterCombination call(FilterCombination filterComb1, FilterCombination filterComb2) throws Exception {
            filterComb1.addResults(filterComb2);
            return filterComb1;
        }
    }


    static class ToFilterPartitionMapper  implements IRddFunction<Iterator<IDqdProcRecord>, Iterator<IPair<Object, FilterCombination>>>{
        private static final long serialVersionUID = 8725412683215891894L;
        private final FilterCombinationManagerFactory filterCombinationManagerFactory;

        public ToFilterPartitionMapper(FilterCombinationManagerFactory filterCombinationManagerFactory) {
            this.filterCombinationManagerFactory = filterCombinationManagerFactory;
        }

        @Override
        public Iterator<IPair<Object, FilterCombination>> call(Iterator<IDqdProcRecord> records) throws Exception {
            FilterCombinationManager filterCombinationManager = filterCombinationManagerFactory.newInstance();
            while (records.hasNext()) {
                IDqdProcRecord record = records.next();
                FilterCombination filterCombination = filterCombinationManager.getForRecord(record);

                // Rule result i goes to counter i, so the record's rule results must follow
                // rule-instance order and have at least as many entries as there are counters.
                int[] ruleResults = record.getRuleResults();
                IDqdRuleResultsCounter[] rrc = filterCombination.getRuleResultsCounters();
                for (int i = 0; i < rrc.length; i++) {
                    rrc[i].addResult(ruleResults[i]);
                }
                Boolean[] aggResults = record.getAggResults();
                IDqdFilterCombination.IDqdAggregationResults[] ar = filterCombination.getAggregationResults();
                for (int i = 0; i < ar.length; i++) {
                    // Each aggregation flag adds one valid or one invalid count; a null Boolean
                    // would throw NullPointerException on unboxing.
                    if (aggResults[i]) ar[i].addValid(); else ar[i].addInvalid();
                }
            }
            // Returned after the whole partition is consumed, so the parents are built from
            // complete leaf counts.
            return filterCombinationManager.getAllWithParents();
        }
    }

}
