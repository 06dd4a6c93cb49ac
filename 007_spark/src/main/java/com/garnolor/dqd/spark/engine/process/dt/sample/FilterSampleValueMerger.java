/*
 * Adds one sampling record to an existing filter sample, as a two-argument fold function. For each
 * rule or aggregation index listed as invalid, the record joins that sample while it is not full,
 * or replaces the sample's current maximum when its random value is smaller, so each sample keeps
 * the smallest random values it has seen. The record enters the repository at most once per call
 * and gains one use per sample that takes it; a replaced record loses one use and is removed once
 * no sample uses it.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.FilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecRef;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecordRepository;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.Sample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SampleAsHeap;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SamplingRecord;

/**
 * Fills a {@link FilterSample} with {@link SamplingRecord}
 */
class FilterSampleValueMerger implements IRddFunction2<FilterSample, SamplingRecord, FilterSample> {

    private transient RecRef<Integer> recordRef;
    private transient RecordRepository.RecordEntry recordEntry;

    @Override
    public FilterSample call(FilterSample filterSample, SamplingRecord record) throws Exception {
        RecordRepository recordRepository = filterSample.getRecordRepository();

        // Reset on each call so the record is added lazily, only when some sample takes it; a
        // record that no sample keeps never enters the repository.
        recordRef = null;
        recordEntry = null;

        process(
                filterSample.getRulesSamples(), record.getInvalidRuleIdxs(), record.getRandom(), record.getRecord(), recordRepository
        );
        process(
                filterSample.getAggregationsSamples(), record.getInvalidAggregationIdxs(), record.getRandom(), record.getRecord(), recordRepository
        );

        return filterSample;
    }

    private void process(
            Sample<Integer>[] samples, int[] participIdxs, double random, IDqdProcRecord record, RecordRepository repository)
    {
        for (int participIdx : participIdxs) {
            SampleAsHeap<Integer> sampleAsHeap = samples[participIdx].asHeap();
            if (!sampleAsHeap.isFull()) {
                addRecordToRepo(random, record, repository);
                sampleAsHeap.addToHeap(recordRef);
            } else {
                RecRef<Integer> max = sampleAsHeap.getMax();
                // Ties keep the existing reference: the maximum is replaced only by a strictly
                // smaller random value.
                if (max.getRand() > random) {
                    addRecordToRepo(random, record, repository);
                    processReplaced(max.getId(), repository);
                    sampleAsHeap.replaceHeapMax(recordRef);
                }
            }
        }
    }

    private void addRecordToRepo(double random, IDqdProcRecord record, RecordRepository repository) {
        if (recordRef == null) {
            int rid = repository.add(record);
            recordEntry = repository.get(rid);
            recordRef = new RecRef<>(random, rid);
        }
        recordEntry.incrementUses();
    }

    private void processReplaced(int rid, RecordRepository repository) {
        RecordRepository.RecordEntry recordEntry = repository.get(rid);
        recordEntry.decrementUses();
        if (recordEntry.isNotUsed()) {
            repository.remove(rid);
        }
    }

}
