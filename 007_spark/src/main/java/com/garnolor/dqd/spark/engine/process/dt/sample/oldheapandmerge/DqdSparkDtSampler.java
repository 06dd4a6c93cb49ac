/*
 * Draws, for each filter combination, a random sample of the records that fail each rule or
 * aggregation, working over a Spark RDD of processed records. The sample method builds three
 * things from the record format: a key generator over the active filter columns, the rule
 * resolvers, and the aggregation count. It then runs DtPartitionSampler on every partition, with a
 * seed taken from the effective date. Each partition yields one DrillThroughParititionSample,
 * which is persisted and then flattened into (filter-combination key, sample) pairs.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldheapandmerge;

import com.garnolor.dqc.commons.iterator.ArrayIterator;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dt.MainDimensionRuleResolver;
import com.garnolor.dqd.spark.engine.process.tasks.filters.FilterCombinationKeyGenerator;

import java.util.Iterator;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.storage.StorageLevel;

import scala.Tuple2;

public class DqdSparkDtSampler {

    private final int sampleSize;

    public DqdSparkDtSampler(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void sample(JavaRDD<IDqdProcRecord> centralEntityRdd,
                       DqdProcRecordFormat centralEntityRF,
                       IDqdConfiguration.IDqdSourceModel model,
                       IDqdDrillThroughWriter dtWriter,
                       IDqdRunnableProcessing processing,
                       IDqdProcessingReporter progressReporter) {
        processing.getFilterCombinations(model);

        // The bindings are filled in the iteration order of getActiveFilters and given to the key
        // generator as one array.
        DqdProcRecordFormat.ColumnBinding[] bindings = new DqdProcRecordFormat.ColumnBinding[model.getActiveFilters().size()];
        int i = 0;
        for (DqdFilter dqdFilter : model.getActiveFilters()) {
            bindings[i++] = centralEntityRF.createColumnBinding(dqdFilter.getColumn().getName());
        }
        FilterCombinationKeyGenerator filterCombKeyGen = new FilterCombinationKeyGenerator(bindings);

        MainDimensionRuleResolver[] mainDimRuleResolvers = MainDimensionRuleResolver.buildResolvers(centralEntityRF);
        int aggsCount = centralEntityRF.getAggregationCount();

        // The effective date in milliseconds. Each partition seeds its Random with this value plus
        // its index, so a rerun for the same date draws the same random values for the same input
        // order.
        long seedRoot = processing.getEffectiveDate().getTime();

        // Each partition numbers its stored records from partitionIndex times this step times the
        // records one combination can hold. For example, with 10 combinations, sample size 2 and
        // 3 rules and aggregations, partition 3 starts at 180.
        long recordIdBucketStep = processing.getFilterCombinations(model).size();

        // preservesPartitioning is false. The result is kept in memory, spilling to disk, with
        // each partition replicated twice, so later reads use the stored samples instead of
        // sampling again.
        JavaRDD<DrillThroughParititionSample> samplePerPartitionRDD = centralEntityRdd.mapPartitionsWithIndex(
                new DtPartitionSampler(sampleSize, recordIdBucketStep, seedRoot, filterCombKeyGen, mainDimRuleResolvers, aggsCount),
                false
        ).persist(StorageLevel.MEMORY_AND_DISK_2());

        // Flattens each partition's array of (key, sample) tuples into pair elements. The
        // partition's records array does not appear in these pairs.
        samplePerPartitionRDD.flatMapToPair(
                new PairFlatMapFunction<DrillThroughParititionSample, ListKey, FilterCombinationSample>() {
                    @Override
                    public Iterator<Tuple2<ListKey, FilterCombinationSample>> call(DrillThroughParititionSample drillThroughParititionSample) throws Exception {
                        return new ArrayIterator(drillThroughParititionSample.filterCombinationSamples);
                    }
                }
        );

    }

}
