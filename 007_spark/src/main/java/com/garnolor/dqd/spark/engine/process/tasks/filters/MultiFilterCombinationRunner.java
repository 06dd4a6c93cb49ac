/*
 * Groups records by the values of a list of filter columns and counts rule and aggregation results
 * for each group and for every rollup in which any subset of those columns is replaced by "#ALL#".
 * The constructor binds the columns once and builds the key generator; run hands a manager factory
 * to GenericFilterCombinationRunner and then copies each merged FilterCombination into a
 * DqdFilterCombination inside AdaptedDqdFilterCombinationMap. The same key generator is used by
 * the per-partition managers and by the result map, so lookups read the columns in the same order
 * as the counting did.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqc.commons.iterator.ArrayIterator;
import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.Pair;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.DqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MultiFilterCombinationRunner implements FilterCombinationsRunner {
    private final DqdProcRecordFormat format;
    private final FilterCombinationKeyGenerator filterCombinationKeyGen;
    /**
     * The fully rolled-up key with every position set to "#ALL#"; its length is also the filter
     * column count handed to the managers.
     */
    private final Object[] allKey;

    /**
     * The order of filterColumns fixes which key position holds which column's value.
     */
    public MultiFilterCombinationRunner(List<String> filterColumns, DqdProcRecordFormat format) {
        this.format = format;
        int filterColumnsCount = filterColumns.size();

        DqdProcRecordFormat.ColumnBinding[] bindings = new DqdProcRecordFormat.ColumnBinding[filterColumnsCount];
        int i = 0;
        for (String filterColumn : filterColumns) {
            bindings[i++] = format.createColumnBinding(filterColumn);
        }

        filterCombinationKeyGen = new FilterCombinationKeyGenerator(bindings);

        allKey = new Object[filterColumnsCount];
        Arrays.fill(allKey, "#ALL#");

    }

    @Override
    public IDqdFilterCombinationMap run(IRdd<IDqdProcRecord> centralEntityRDD) {
        // A new factory is built per run from the current format, reusing the key generator made
        // in the constructor.
        MultiFilterCombinationManagerFactory filterCombinationManagerFactory = new MultiFilterCombinationManagerFactory(format, allKey.length, filterCombinationKeyGen);
        GenericFilterCombinationRunner genericRunner = new GenericFilterCombinationRunner(filterCombinationManagerFactory);
        Map<Object, FilterCombination> filterCombinations = genericRunner.runComputation(centralEntityRDD);

        return new AdaptedDqdFilterCombinationMap(filterCombinations, format, filterCombinationKeyGen, allKey);
    }

    /**
     * Resolves one result counter factory per rule instance when constructed, and each manager it
     * creates reuses that array, so counters line up with rule-instance order.
     */
    public static class MultiFilterCombinationManagerFactory implements FilterCombinationManagerFactory {
        private final IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories;
        private final int aggregationCount;

        private final int filterColumnsCount;
        private final FilterCombinationKeyGenerator filterCombinationKeyGen;

        public MultiFilterCombinationManagerFactory(DqdProcRecordFormat format, int filterColumnsCount, FilterCombinationKeyGenerator filterCombinationKeyGen) {
            IDqdRule.IDqdRuleInstance[] ruleInstances =  format.getRuleInstanceList();
            ruleInstancesResultsCounterFactories = new IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[ruleInstances.length];
            for (int i = 0; i < ruleInstances.length; i++) {
                ruleInstancesResultsCounterFactories[i] = FilterCombinationManagerFactory.createResultsCounterFactory(ruleInstances[i]);
            }
            aggregationCount = format.getAggregationCount();
            this.filterColumnsCount = filterColumnsCount;
            this.filterCombinationKeyGen = filterCombinationKeyGen;
        }

        @Override
        public FilterCombinationManager newInstance() {
            return new MultiFilterCombinationManager(ruleInstancesResultsCounterFactories, aggregationCount, filterColumnsCount, filterCombinationKeyGen);
        }

        /**
         * Keeps only leaf keys, those taken straight from records, in its map; parent keys exist
         * only in the output of getAllWithParents.
         */
        public static class MultiFilterCombinationManager implements FilterCombinationManager {
            private final int filterColumnsCount;
            private final IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories;
            private final int aggregationCount;

            private final Map<ListKey, FilterCombination> filterCombinations = new HashMap<>();
            private final FilterCombinationKeyGenerator filterCombinationKeyGen;

            public MultiFilterCombinationManager(IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories, int aggregationCount, int filterColumnsCount, FilterCombinationKeyGenerator filterCombinationKeyGen) {
                this.ruleInstancesResultsCounterFactories = ruleInstancesResultsCounterFactories;
                this.aggregationCount = aggregationCount;
                this.filterColumnsCount = filterColumnsCount;
                this.filterCombinationKeyGen = filterCombinationKeyGen;
            }

            @Override
            public int keySize() {
                return filterColumnsCount;
            }

            @Override
            public FilterCombination getForRecord(IDqdProcRecord record) {
                ListKey key = filterCombinationKeyGen.getKeyForRecord(record);
                FilterCombination fc = filterCombinations.get(key);
                if (fc == null) {
                    fc = new FilterCombination(ruleInstancesResultsCounterFactories, aggregationCount);
                    filterCombinations.put(key, fc);
                }
                return fc;
            }

            @Override
            public Iterator<IPair<Object, FilterCombination>> getAllWithParents() {
                final int filterCombinationsCount = filterCombinations.size();
                // Each filter column doubles the entries; for example 3 leaf keys and 2 columns
                // give 3 * 2^2 = 12 slots.
                final int allCount = filterCombinationsCount * (int) Math.pow(2, filterColumnsCount);

                IPair<Object, FilterCombination>[] allFilterCombs = new IPair[allCount];
                int i = 0;
                for (Map.Entry entry : filterCombinations.entrySet()) {
                    allFilterCombs[i++] = new Pair((ListKey) entry.getKey(), (FilterCombination) entry.getValue());
                }

                // each filter column doubles the set: every existing key gets a parent with that column set to #ALL#
                for (i = 0; i < filterColumnsCount; i++) {
                    // semiCount is how many slots are already filled before pass i, and the pass
                    // copies slots [0, semiCount) into [semiCount, 2 * semiCount) with column i
                    // set. For leaves (a,x) and (b,y), pass 0 adds (#ALL#,x) and (#ALL#,y); pass 1
                    // adds (a,#ALL#), (b,#ALL#) and (#ALL#,#ALL#) twice. Leaves (a,x) and (a,y)
                    // would both yield (a,#ALL#); such repeats stay in the output and are summed
                    // by the reduce step.
                    int semiCount = filterCombinationsCount * (int) Math.pow(2, i);
                    for (int j = 0; j < semiCount; j++) {
                        ListKey parentKey = parentizeKey(((ListKey) allFilterCombs[j]._1()), i);

                        // The parent gets its own copy of the counts instead of sharing the
                        // child's object, because the reducer mutates its first argument and a
                        // shared object would change the child and its other parents as well.
                        FilterCombination parentFilterCombination = parentizeFilterCombination(allFilterCombs[j]._2());
                        allFilterCombs[semiCount + j] = new Pair((Object) parentKey, (Object) parentFilterCombination);
                    }
                }

                return new ArrayIterator<>(allFilterCombs);
            }

            private FilterCombination parentizeFilterCombination(FilterCombination filterCombination) {
                FilterCombination parentFilterCombination = new FilterCombination(ruleInstancesResultsCounterFactories, aggregationCount);
                parentFilterCombination.addResults(filterCombination);
                return parentFilterCombination;
            }

            private ListKey parentizeKey(ListKey key, int changeIdx) {
                // Works on a clone so the child key's values stay as they were.
                Object[] parentKeys = key.getKeys().clone();
                parentKeys[changeIdx] = "#ALL#";
                return new ListKey(parentKeys);
            }
        }
    }


    /**
     * Copies the merged Spark-side combinations into DqdFilterCombination objects keyed by
     * ListKey, so results can be read per record or listed in full.
     */
    private static class AdaptedDqdFilterCombinationMap implements IDqdFilterCombinationMap {
        private final Map<ListKey, IDqdFilterCombination> filterCombinations = new HashMap<>();
        private final FilterCombinationKeyGenerator filterCombinationKeyGen;

        public AdaptedDqdFilterCombinationMap(Map<Object, FilterCombination> filterCombinations,
                                              DqdProcRecordFormat format,
                                              FilterCombinationKeyGenerator filterCombinationKeyGen,
                                              Object[] allKey) {
            this.filterCombinationKeyGen = filterCombinationKeyGen;
            int aggCount = format.getAggregationCount();
            IDqdRule.IDqdRuleInstance[] ruleInstances = format.getRuleInstanceList();
            // Keys come from the managers, which always emit ListKey instances, so the cast holds.
            for(Map.Entry<Object, FilterCombination> entry : filterCombinations.entrySet()) {
                ListKey key = (ListKey) entry.getKey();
                FilterCombination filterComb = entry.getValue();
                IDqdFilterCombination dqdFilterComb = new DqdFilterCombination(ruleInstances, aggCount);
                IDqdFilterCombination.IDqdAggregationResults[] dqdAggResults = dqdFilterComb.getAggregationResults();
                IDqdFilterCombination.IDqdAggregationResults[] sparkAggResults = filterComb.getAggregationResults();

                for (int i = 0; i < dqdAggResults.length; i++) {
                    dqdAggResults[i].addResults(sparkAggResults[i]);
                }

                IDqdRuleResultsCounter[] dqdRuleResults = dqdFilterComb.getRuleResultsCounters();
                IDqdRuleResultsCounter[] sparkRuleResults = filterComb.getRuleResultsCounters();
                for (int i = 0; i < dqdRuleResults.length; i++) {
                    dqdRuleResults[i].addResults(sparkRuleResults[i]);
                }

                this.filterCombinations.put(key, dqdFilterComb);
            }

            // Without any records the map would be empty; a zero-count entry under the all-"#ALL#"
            // key keeps the top rollup present.
            if (filterCombinations.size() == 0) {
                this.filterCombinations.put(new ListKey(allKey), new DqdFilterCombination(ruleInstances, aggCount));
            }
        }

        @Override
        public IDqdFilterCombination getForRecord(IDqdProcRecord record) {
            // A record's key is a leaf key; a key never seen during counting returns null.
            return filterCombinations.get(filterCombinationKeyGen.getKeyForRecord(record));
        }

        /**
         * Does nothing because the parents were already produced by getAllWithParents.
         */
        public void computeParents() {}

        @Override
        public Map<Object[], IDqdFilterCombination> getAll() {
            // The returned keys are Object[] arrays, which compare by identity, so callers can
            // iterate over this map but not look entries up with a freshly built array.
            return filterCombinations.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getKeys(), e -> e.getValue()));
        }

        @Override
        public long size() {
            return filterCombinations.size();
        }
    }
}
