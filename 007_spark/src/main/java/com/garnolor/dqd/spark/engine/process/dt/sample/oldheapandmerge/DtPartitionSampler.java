/*
 * A Spark partition function that turns one partition's records into a single
 * DrillThroughParititionSample. Records are grouped by filter-combination key, and each group
 * feeds a FilterCombinationSampleHeaps that keeps the records with the lowest random values per
 * rule and aggregation. One RecordRepository per partition stores each kept record once. Once the
 * iterator is drained, the heaps become sorted samples, returned together with the repository's
 * remaining records.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldheapandmerge;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.internal.engine.process.dt.MainDimensionRuleResolver;
import com.garnolor.dqd.spark.engine.process.tasks.filters.FilterCombinationKeyGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.spark.api.java.function.Function2;

import scala.Tuple2;

public class DtPartitionSampler implements Function2<Integer, Iterator<IDqdProcRecord>, Iterator<DrillThroughParititionSample>> {

    private final int sampleSize;
    /**
     * The number of filter combinations. It spaces the record-id ranges of different partitions
     * apart and sizes the group map.
     */
    private final long recordIdBucketStep;
    private final long seedRoot;
    private final FilterCombinationKeyGenerator filterCombKeyGen;
    private final MainDimensionRuleResolver[] mainDimRuleResolvers;
    private final int aggsCount;

    public DtPartitionSampler(int sampleSize,
                              long recordIdBucketStep,
                              long seedRoot,
                              FilterCombinationKeyGenerator filterCombKeyGen,
                              MainDimensionRuleResolver[] mainDimRuleResolvers,
                              int aggsCount) {
        this.sampleSize = sampleSize;
        this.recordIdBucketStep = recordIdBucketStep;
        this.seedRoot = seedRoot;
        this.filterCombKeyGen = filterCombKeyGen;
        this.mainDimRuleResolvers = mainDimRuleResolvers;
        this.aggsCount = aggsCount;
    }

    @Override
    public Iterator<DrillThroughParititionSample> call(Integer partitionIndex, Iterator<IDqdProcRecord> recordIterator) throws Exception {
        // Record ids from this partition start at partitionIndex * recordIdBucketStep times the
        // records one combination can hold (sampleSize per rule and per aggregation). One
        // repository serves every filter combination of the partition.
        RecordRepository recordRepository = new RecordRepository(partitionIndex * recordIdBucketStep * sampleSize * (mainDimRuleResolvers.length + aggsCount));
        // The initial capacity is half the combination count, for example 5 for 10 combinations.
        // The map grows if a partition meets more keys.
        HashMap<ListKey, FilterCombinationSampleHeaps> filterCombs = new HashMap<ListKey, FilterCombinationSampleHeaps>((int) (recordIdBucketStep / 2));
        // Seeded per partition, so different partitions draw different sequences while a rerun of
        // the same partition repeats its draws.
        Random random = new Random(seedRoot + partitionIndex);

        FilterCombinationSampleHeaps filterCombHeaps;
        IDqdProcRecord record;
        ListKey key;
        while (recordIterator.hasNext()) {
            record = recordIterator.next();
            key = filterCombKeyGen.getKeyForRecord(record);

            // The first record of a combination creates that combination's heaps, and every
            // combination shares the partition's repository.
            if ((filterCombHeaps = filterCombs.get(key)) == null) {
                filterCombHeaps = new FilterCombinationSampleHeaps(sampleSize, mainDimRuleResolvers, aggsCount, recordRepository);
                filterCombs.put(key, filterCombHeaps);
            }

            // A single random draw per record is used for every heap the record enters, so the
            // record ranks the same across rules and aggregations.
            filterCombHeaps.offer(record, random.nextDouble());
        }

        // The array follows HashMap iteration order, which carries no meaning.
        Tuple2<ListKey, FilterCombinationSample>[] filterCombinationSamples = new Tuple2[filterCombs.size()];
        int i = 0;
        for (Map.Entry<ListKey, FilterCombinationSampleHeaps> entry : filterCombs.entrySet()) {
            filterCombinationSamples[i++] = new Tuple2(entry.getKey(), entry.getValue().toFilterCombinationSample());
        }

        // Each partition returns exactly one element, so the resulting RDD has one element per
        // partition.
        return Collections.singleton(new DrillThroughParititionSample(filterCombinationSamples, recordRepository.getAll())).iterator();
    }
}
