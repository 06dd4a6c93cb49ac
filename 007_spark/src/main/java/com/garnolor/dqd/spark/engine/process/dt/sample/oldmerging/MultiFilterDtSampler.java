/*
 * Runs drill-through sampling for every filter combination at once on Spark. Failing records
 * become one-record samples, are keyed by their filter column values, merged per key with
 * SampleMerger, and streamed to the driver. There MultiFilterDtWriter writes each merged sample
 * with its own block of record ids. The written samples are then spread back over the cluster and
 * copied to the key of each parent combination, where one or more filter columns read "#ALL#". The
 * key generator and writer are built once in the constructor and used by run.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldmerging;

import com.garnolor.dqc.spark.util.KryoClosureSerialization;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.spark.engine.process.tasks.filters.FilterCombinationKeyGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

/**
 * Generate a single-record sample for each record failing a rule or aggregation<br>
 * Key the samples by their filter combination and merge them<br>
 * Write the samples to the datamart<br>
 * Generate keys of parent filter combinations for the written samples (map & reduce phase)
 */
public class MultiFilterDtSampler extends FilterDtSamplerBase {

    private final FilterCombinationKeyGenerator filterCombKeyGen;
    private final MultiFilterDtWriter multiDtWriter;

    public MultiFilterDtSampler(
            int sampleSize,
            long seedRoot,
            List<DqdFilter> filters,
            DqdProcRecordFormat centralEntityRF,
            IDqdFilterCombinationMap filterCombinationMap,
            IDqdDrillThroughWriter dtWriter) {
        super(sampleSize, seedRoot, centralEntityRF, filterCombinationMap, dtWriter);

        // One column binding per filter, kept in the order of the filters list.
        DqdProcRecordFormat.ColumnBinding[] bindings = new DqdProcRecordFormat.ColumnBinding[filters.size()];
        int i = 0;
        for (DqdFilter dqdFilter : filters) {
            bindings[i++] = centralEntityRF.createColumnBinding(dqdFilter.getColumn().getName());
        }
        this.filterCombKeyGen = new FilterCombinationKeyGenerator(bindings);

        // Shares filterDtWriter from the base class, so every combination writes through the same
        // drill-through writer.
        this.multiDtWriter = new MultiFilterDtWriter(
                filterCombinationMap,
                filterDtWriter);
    }

    @Override
    public void run(IRdd<IDqdProcRecord> centralEntityRdd) throws DqdException {
    }

    @Deprecated
    public void run(JavaRDD<IDqdProcRecord> centralEntityRdd) throws DqdException {
        // The false flag tells Spark the mapping does not preserve partitioning; each partition
        // gets its own seed from its index.
        JavaRDD<FilterSample> samplesRDD = centralEntityRdd.mapPartitionsWithIndex(
                KryoClosureSerialization.wrap(new SingleRecordAsSamplePartitionMapper(
                        seedRoot,
                        mainDimRuleResolvers,
                        aggsCount))
                , false);

        JavaPairRDD<ListKey, FilterSample> samplesByKeyRDD = samplesRDD.mapToPair(KryoClosureSerialization.wrap(new FilterSampleListKeyPairMapper(filterCombKeyGen)));
        // Merging happens per filter combination key, so each key ends up with one sample of at
        // most sampleSize entries per slot.
        JavaPairRDD<ListKey, FilterSample> filterSamplesByKeyRDD = samplesByKeyRDD.reduceByKey(KryoClosureSerialization.wrap(new SampleMerger(sampleSize)));

        // toLocalIterator pulls the merged samples to the driver one partition at a time, so
        // writes run one after another with a single running record id.
        List<Tuple2<ListKey, ProcessedFilterSample>> processedFilterSamplesByKey = this.multiDtWriter.writeDtToDatamart(filterSamplesByKeyRDD.toLocalIterator());

        JavaSparkContext jsc = JavaSparkContext.fromSparkContext(centralEntityRdd.context());
        // The written samples, now holding global record ids, are sent back to the cluster to
        // derive their parent combinations.
        JavaPairRDD<ListKey, ProcessedFilterSample> processedFilterSamplesByKeyRDD = jsc.parallelizePairs(processedFilterSamplesByKey);

        processedFilterSamplesByKeyRDD = processedFilterSamplesByKeyRDD.flatMapToPair(new FilterParentKeysGeneratorFlatMapper());
        processedFilterSamplesByKeyRDD.reduceByKey(new Function2<ProcessedFilterSample, ProcessedFilterSample, ProcessedFilterSample>() {
            @Override
            public ProcessedFilterSample call(ProcessedFilterSample v1, ProcessedFilterSample v2) throws Exception {
                return null;
            }
        });
    }

    /**
     * Driver-side writer that maps each merged sample's key back to its filter combination and
     * hands it to the single-filter writer.
     */
    static class MultiFilterDtWriter {

        private final Map<ListKey, IDqdFilterCombination> filterCombinationsByListKeyMap = new HashMap<>();
        private final SingleFilterDtWriter filterDtWriter;

        public MultiFilterDtWriter(IDqdFilterCombinationMap filterCombinationMap, SingleFilterDtWriter filterDtWriter) {
            this.filterDtWriter = filterDtWriter;

            // Combinations are re-keyed with ListKey, the same key type the RDD produces, so each
            // merged sample can be matched by its key.
            for (Map.Entry<Object[], IDqdFilterCombination> filterComb : filterCombinationMap.getAll().entrySet()) {
                filterCombinationsByListKeyMap.put(new ListKey(filterComb.getKey()), filterComb.getValue());
            }
        }

        public List<Tuple2<ListKey, ProcessedFilterSample>> writeDtToDatamart(Iterator<Tuple2<ListKey, FilterSample>> filterSamplesByKeyIterator) throws DqdException {
            List<Tuple2<ListKey, ProcessedFilterSample>> processedFilterSamples = new ArrayList<>(filterCombinationsByListKeyMap.size());
            // Running record id: each combination takes the next block, e.g. repositories of 4 and
            // 3 records get ids 0 to 3 and 4 to 6.
            long recordIdBaseForFilter = 0;
            while (filterSamplesByKeyIterator.hasNext()) {
                Tuple2<ListKey, FilterSample> filterSampleTuple = filterSamplesByKeyIterator.next();
                ListKey listKey = filterSampleTuple._1();
                FilterSample filterSample = filterSampleTuple._2();
                IDqdFilterCombination filterCombination = filterCombinationsByListKeyMap.get(listKey);
                ProcessedFilterSample processedFilterSample = filterDtWriter.writeFilterDtToDatamart(filterSample, filterCombination, recordIdBaseForFilter);
                processedFilterSamples.add(new Tuple2<>(listKey, processedFilterSample));
                recordIdBaseForFilter += filterSample.getRecordRepository().length;
            }
            return processedFilterSamples;
        }
    }

    /**
     * Keys a sample by the filter column values of its record; the first repository entry is used
     * because samples at this stage hold exactly one record.
     */
    public static class FilterSampleListKeyPairMapper implements PairFunction<FilterSample, ListKey, FilterSample> {

        private final FilterCombinationKeyGenerator filterCombKeyGen;

        public FilterSampleListKeyPairMapper(FilterCombinationKeyGenerator filterCombKeyGen) {
            this.filterCombKeyGen = filterCombKeyGen;
        }

        @Override
        public Tuple2<ListKey, FilterSample> call(FilterSample filterSample) throws Exception {
            return new Tuple2<>(filterCombKeyGen.getKeyForRecord(filterSample.getRecordRepository()[0]), filterSample);
        }
    }

    /**
     * Generate key for each parent filter combination identifier via cross product<br>
     * e.g. {A,B} -> [{ALL,B}, {A,ALL}, {ALL,ALL}]
     */
    public static class FilterParentKeysGeneratorFlatMapper implements PairFlatMapFunction<Tuple2<ListKey, ProcessedFilterSample>, ListKey, ProcessedFilterSample> {

        /**
         * Each pass over key position i copies every key built so far with that position set to
         * "#ALL#", doubling the list. n positions give 2^n keys, and dropping the input leaves 2^n
         * - 1, e.g. 7 for three filter columns. All produced pairs share the same
         * ProcessedFilterSample object.
         */
        @Override
        public Iterator<Tuple2<ListKey, ProcessedFilterSample>> call(Tuple2<ListKey, ProcessedFilterSample> filterSampleTuple) throws Exception {
            ProcessedFilterSample filterSample = filterSampleTuple._2();
            ListKey key = filterSampleTuple._1();

            List<Tuple2<ListKey, ProcessedFilterSample>> parentFilters = new ArrayList<>();
            parentFilters.add(filterSampleTuple);
            int keySize = key.getKeys().length;
            for (int i = 0; i < keySize; i++) {
                // The size is fixed before the inner loop; reading size() live would also visit
                // the copies being added and never end.
                int parentFiltersSize = parentFilters.size(); //number of parent filters from previous iteration
                for (int j = 0; j < parentFiltersSize; j++) {
                    Tuple2<ListKey, ProcessedFilterSample> processedFilterSampleTuple2 = parentFilters.get(j);
                    Object[] parentKeys = new Object[keySize];
                    System.arraycopy(processedFilterSampleTuple2._1().getKeys(), 0, parentKeys, 0, keySize);
                    parentKeys[i] = "#ALL#";
                    parentFilters.add(new Tuple2<>(new ListKey(parentKeys), filterSample));
                }
            }

            //remove current filter
            parentFilters.remove(0);

            return parentFilters.iterator();
        }
    }
}
