/*
 * Samples failing records for drill-through on Spark and writes them out. A partition mapper turns
 * each record failing a main-dimension rule or an aggregation into a one-record FilterSample with
 * a random key. A merger folds samples of one filter combination pairwise, keeping the smallest
 * keys in each rule and aggregation slot. A writer sends the kept records and their relations to
 * the drill-through writer. The mapper and merger hold only the values they need, so they can be
 * shipped to executors without the base object. Every slot entry points into its sample's record
 * repository.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldmerging;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.internal.engine.process.dt.MainDimensionRuleResolver;
import com.garnolor.dqd.spark.engine.process.dt.sample.SparkDrillThroughSampler;
import com.garnolor.dqd.spark.util.Generator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.spark.api.java.function.Function2;

import scala.Tuple2;

public abstract class FilterDtSamplerBase implements SparkDrillThroughSampler {

    /**
     * Sample size for each filter
     */
    protected final int sampleSize;
    /**
     * Root for partition seeds
     */
    protected final long seedRoot;
    /**
     * Input data record format
     */
    protected final DqdProcRecordFormat centralEntityRF;
    /**
     * Map project filter combination values -> Filter Combination
     */
    protected final IDqdFilterCombinationMap filterCombinationMap;
    protected final IDqdDrillThroughWriter dtWriter;
    /**
     * One resolver per main-dimension rule; rules slot i of every sample belongs to resolver i.
     */
    protected final MainDimensionRuleResolver[] mainDimRuleResolvers;
    /**
     * Read from centralEntityRF; sizes the aggregation slots and indexes the record's aggregation
     * results.
     */
    protected final int aggsCount;
    protected final SingleFilterDtWriter filterDtWriter;

    public FilterDtSamplerBase(
            int sampleSize,
            long seedRoot,
            DqdProcRecordFormat centralEntityRF,
            IDqdFilterCombinationMap filterCombinationMap,
            IDqdDrillThroughWriter dtWriter) {
        this.sampleSize = sampleSize;
        this.seedRoot = seedRoot;
        this.centralEntityRF = centralEntityRF;
        this.filterCombinationMap = filterCombinationMap;
        this.dtWriter = dtWriter;
        this.aggsCount = centralEntityRF.getAggregationCount();

        this.mainDimRuleResolvers = MainDimensionRuleResolver.buildResolvers(centralEntityRF);

        // Needs the resolvers, so it is built after them.
        this.filterDtWriter = new SingleFilterDtWriter(
                mainDimRuleResolvers,
                centralEntityRF.getRuleInstanceList(),
                centralEntityRF.getAggregationList(),
                dtWriter);

    }

    /**
     * Writes one merged FilterSample: its records first, then one relation per kept rule or
     * aggregation entry.
     */
    protected static class SingleFilterDtWriter {
        private final MainDimensionRuleResolver[] mainDimRuleResolvers;
        private final IDqdRule.IDqdRuleInstance[] ruleInstances;
        private final DqdAggregation[] aggregations;
        private final IDqdDrillThroughWriter dtWriter;

        public SingleFilterDtWriter(
                MainDimensionRuleResolver[] mainDimRuleResolvers,
                IDqdRule.IDqdRuleInstance[] ruleInstances,
                DqdAggregation[] aggregations,
                IDqdDrillThroughWriter dtWriter) {
            this.mainDimRuleResolvers = mainDimRuleResolvers;
            this.ruleInstances = ruleInstances;
            this.aggregations = aggregations;
            this.dtWriter = dtWriter;
        }

        /**
         * Records get ids from recordIdBase onward in repository order, so the caller must advance
         * the base by the repository length between calls to keep ids distinct. Each relation
         * reuses its record's id: with base 100, the rule entry (0.37, 2) is written and returned
         * as (0.37, 102).
         */
        public ProcessedFilterSample writeFilterDtToDatamart(
                FilterSample filterSample,
                IDqdFilterCombination filterCombination,
                long recordIdBase) throws DqdException {

            for (int i = 0; i < filterSample.recordRepository.length; i++) {
                this.dtWriter.writeRecord(recordIdBase + i,
                        new DqdDtRecord(filterSample.recordRepository[i]));
            }

            ProcessedFilterSample processedFilterSample = new ProcessedFilterSample();
            processedFilterSample.rulesSamples = new Tuple2[filterSample.rulesSamples.length][];
            for (int i = 0; i < mainDimRuleResolvers.length; i++) {
                Tuple2<Double, Integer>[] rulesSample = filterSample.rulesSamples[i];
                processedFilterSample.rulesSamples[i] = new Tuple2[rulesSample.length];
                for (int j = 0; j < rulesSample.length; j++) {
                    Tuple2<Double, Long> recordRef = new Tuple2<>(rulesSample[j]._1(), recordIdBase + rulesSample[j]._2());
                    processedFilterSample.rulesSamples[i][j] = recordRef;
                    // The rule instance is looked up by the resolver's position, since slot i
                    // follows the resolver order and not the full rule instance list.
                    dtWriter.writeRelationRule(recordRef._2(),
                            filterCombination.getId(),
                            ruleInstances[mainDimRuleResolvers[i].getPosition()].getId(),
                            ruleInstances[mainDimRuleResolvers[i].getPosition()].getCode());
                }
            }

            processedFilterSample.aggsSamples = new Tuple2[filterSample.aggsSamples.length][];
            for (int i = 0; i < aggregations.length; i++) {
                Tuple2<Double, Integer>[] aggsSample = filterSample.aggsSamples[i];
                processedFilterSample.aggsSamples[i] = new Tuple2[aggsSample.length];
                for (int j = 0; j < aggsSample.length; j++) {
                    Tuple2<Double, Long> recordRef = new Tuple2<>(aggsSample[j]._1(), recordIdBase + aggsSample[j]._2());
                    processedFilterSample.aggsSamples[i][j] = recordRef;
                    // Aggregation slot i maps straight to aggregations[i], with no resolver in
                    // between.
                    dtWriter.writeRelationAgg(recordRef._2(),
                            filterCombination.getId(),
                            aggregations[i].getId());
                }
            }
            return processedFilterSample;
        }
    }

    /**
     * Same slot layout as FilterSample, but each entry holds the random key and the written global
     * record id instead of a repository index.
     */
    public static class ProcessedFilterSample {
        Tuple2<Double, Long>[][] rulesSamples;
        Tuple2<Double, Long>[][] aggsSamples;

        public Tuple2<Double, Long>[][] getRulesSamples() {
            return rulesSamples;
        }

        public Tuple2<Double, Long>[][] getAggsSamples() {
            return aggsSamples;
        }
    }

    /**
     * The partition index is added to seedRoot so each partition draws its own reproducible random
     * stream, e.g. seedRoot 1000 gives partition 3 the seed 1003.
     */
    public static class SingleRecordAsSamplePartitionMapper implements Function2<Integer, Iterator<IDqdProcRecord>, Iterator<FilterSample>> {

        private final long seedRoot;
        private final MainDimensionRuleResolver[] mainDimRuleResolvers;
        private final int aggsCount;

        public SingleRecordAsSamplePartitionMapper(long seedRoot, MainDimensionRuleResolver[] mainDimRuleResolvers, int aggsCount) {
            this.seedRoot = seedRoot;
            this.mainDimRuleResolvers = mainDimRuleResolvers;
            this.aggsCount = aggsCount;
        }

        @Override
        public Iterator<FilterSample> call(Integer partitionIdx, Iterator<IDqdProcRecord> recordIterator) throws Exception {
            return new SingleRecordSampleGenerator(seedRoot + partitionIdx, recordIterator);
        }

        public class SingleRecordSampleGenerator extends Generator<FilterSample, IDqdProcRecord> {

            /**
             * One value is drawn per record, selected or not, so a record's key depends only on
             * the seed and its place in the partition.
             */
            private final Random randomGen;
            /**
             * empty samples, ready for reuse
             */
            @SuppressWarnings("unchecked")
            private final Tuple2<Double, Integer>[] EMPTY_SAMPLES = new Tuple2[0];

            /**
             * reused arrays for single sample without unnessary object creations
             */
            private Tuple2<Double, Integer>[][] rulesSamples;
            private Tuple2<Double, Integer>[][] aggsSamples;

            public SingleRecordSampleGenerator(long seed, Iterator<IDqdProcRecord> iterator) {
                super(iterator);

                randomGen = new Random(seed);
            }

            @Override
            protected FilterSample map(IDqdProcRecord record) {
                // Leaves every slot holding an array, never null, since the merger reads the
                // length of each slot.
                ensureRulesAndAggsSamples();

                FilterSample filterSample = null;
                boolean selected = false;

                double random = randomGen.nextDouble();
                // One single-entry array serves every slot the record fails; index 0 is the record
                // itself, the only entry of this sample's repository.
                @SuppressWarnings("unchecked")
                Tuple2<Double, Integer>[] sample = new Tuple2[]{new Tuple2<>(random, 0)};

                for (int i = 0; i < mainDimRuleResolvers.length; i++) {
                    if (mainDimRuleResolvers[i].isInvalid(record)) {
                        rulesSamples[i] = sample;
                        selected = true;
                    }
                }

                for (int i = 0; i < aggsCount; i++) {
                    if (!record.getAggResult(i)) {
                        aggsSamples[i] = sample;
                        selected = true;
                    }
                }

                // The emitted sample now owns the slot arrays, so the fields are cleared and the
                // next record allocates fresh ones instead of overwriting them; an unselected
                // record leaves them empty for reuse.
                if (selected) {
                    filterSample = new FilterSample(rulesSamples, aggsSamples, new IDqdProcRecord[]{record});
                    rulesSamples = null;
                    aggsSamples = null;
                }
                return filterSample;
            }

            private void ensureRulesAndAggsSamples() {
                if (rulesSamples == null) {
                    rulesSamples = new Tuple2[mainDimRuleResolvers.length][];
                }
                for (int i = 0; i < rulesSamples.length; i++) {
                    rulesSamples[i] = EMPTY_SAMPLES;
                }
                if (aggsSamples == null) {
                    aggsSamples = new Tuple2[aggsCount][];
                }
                for (int i = 0; i < aggsSamples.length; i++) {
                    aggsSamples[i] = EMPTY_SAMPLES;
                }
            }
        }
    }

    /**
     * Reduce function for samples of one filter combination: each slot keeps the sampleSize
     * entries with the smallest random keys from both sides.
     */
    public static class SampleMerger implements Function2<FilterSample, FilterSample, FilterSample> {

        private final int sampleSize;

        public SampleMerger(int sampleSize) {
            this.sampleSize = sampleSize;
        }

        /**
         * FIXME some partitions may have less or more equal values. Prefer left partition in such cases
         */
        private void mergeToLeft(
                Tuple2<Double, Integer>[][] leftSamples,
                Tuple2<Double, Integer>[][] rightSamples,
                IDqdProcRecord[] leftRepo,
                IDqdProcRecord[] rightRepo,
                List<IDqdProcRecord> resultRepoList) {

            // Inputs must be sorted by ascending key; single-entry arrays are, and each merge
            // output is, so this holds through every round of the reduce.
            for (int i = 0; i < leftSamples.length; i++) {
                Tuple2<Double, Integer>[] leftArr = leftSamples[i];
                int leftLen = leftArr.length;
                Tuple2<Double, Integer>[] rightArr = rightSamples[i];
                int rightLen = rightArr.length;
                // An empty slot on both sides keeps the left empty array and adds no records.
                if (leftLen + rightLen == 0)
                    continue;

                // E.g. sampleSize 2, left [(0.1,0),(0.5,1)] and right [(0.3,0)] with an empty
                // result list give [(0.1,0),(0.3,1)], appending left record 0 then right record 0.
                Tuple2<Double, Integer>[] result = new Tuple2[leftLen + rightLen > sampleSize ? sampleSize : leftLen + rightLen];

                int leftIdx = 0;
                int rightIdx = 0;

                for (int j = 0; j < result.length; j++) {
                    Tuple2<Double, Integer> toInsert;
                    IDqdProcRecord[] fromRepo;

                    /*
                     * FIXME some partitions may have less or more equal values. Prefer left partition in such cases
                     */
                    if (leftIdx < leftLen && (rightIdx >= rightLen || leftArr[leftIdx]._1() <= rightArr[rightIdx]._1())) {
                        toInsert = leftArr[leftIdx++];
                        fromRepo = leftRepo;
                    } else {
                        toInsert = rightArr[rightIdx++];
                        fromRepo = rightRepo;
                    }
                    // Each kept entry appends its record and points at that new position, so a
                    // record kept in several slots is stored once per slot.
                    result[j] = new Tuple2<>(toInsert._1(), resultRepoList.size());
                    resultRepoList.add(fromRepo[toInsert._2()]);
                }
                // The left slot array is replaced, not edited, so arrays shared between slots stay
                // intact.
                leftSamples[i] = result;
            }
        }

        @Override
        public FilterSample call(FilterSample sample1, FilterSample sample2) throws Exception {
            IDqdProcRecord[] repo1 = sample1.recordRepository;
            IDqdProcRecord[] repo2 = sample2.recordRepository;
            List<IDqdProcRecord> resultRepoList = new ArrayList<>(repo1.length + repo2.length);

            mergeToLeft(sample1.rulesSamples, sample2.rulesSamples, repo1, repo2, resultRepoList);
            // Aggregation entries are appended after the rule entries, so their indexes continue
            // from where the rules ended.
            mergeToLeft(sample1.aggsSamples, sample2.aggsSamples, repo1, repo2, resultRepoList);

            // Swapped only after both merges, because the aggregation merge still reads positions
            // in the original repo1 and repo2; records kept by no slot are dropped.
            sample1.recordRepository = resultRepoList.toArray(new IDqdProcRecord[resultRepoList.size()]);
            return sample1;
        }
    }

}
