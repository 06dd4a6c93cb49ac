package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.FilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecRef;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecordRepository;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.Sample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SamplingRecord;

/**
 * Creates {@link FilterSample} from a single record
 */
class FilterSampleCreator implements IRddFunction<SamplingRecord, FilterSample> {

    private final int sampleSize;
    private final int rulesCount;
    private final int aggsCount;

    public FilterSampleCreator(int sampleSize, int rulesCount, int aggsCount) {
        this.sampleSize = sampleSize;
        this.rulesCount = rulesCount;
        this.aggsCount = aggsCount;
    }

    /**
     * The same reference goes into every listed sample, so the record is stored only once; each
     * sample adds one use. With no invalid indexes the record sits in the repository but no sample
     * refers to it.
     */
    private static void insertToSamples(Sample<Integer>[] samples, int[] invalidIdxs, RecRef<Integer> recordRef, RecordRepository.RecordEntry recordEntry) {
        for (int idx : invalidIdxs) {
            samples[idx].asHeap().addToHeap(recordRef);
            recordEntry.incrementUses();
        }
    }

    @Override
    public FilterSample call(SamplingRecord samplingRecord) throws Exception {
        // Builds a one-record sample that is later merged with the others.
        FilterSample filterSample = new FilterSample(sampleSize, rulesCount, aggsCount);

        int rid = filterSample.getRecordRepository().add(samplingRecord.getRecord());
        RecRef<Integer> recordRef = new RecRef<>(samplingRecord.getRandom(), rid);
        RecordRepository.RecordEntry recordEntry = filterSample.getRecordRepository().get(rid);

        insertToSamples(filterSample.getRulesSamples(), samplingRecord.getInvalidRuleIdxs(), recordRef, recordEntry);
        insertToSamples(filterSample.getAggregationsSamples(), samplingRecord.getInvalidAggregationIdxs(), recordRef, recordEntry);

        return filterSample;
    }

}
