/*
 * Combines two partial filter samples into one, as a two-argument reduce function. The result is
 * built from the left sample, and for each rule and aggregation index the left sample's sorted
 * view is merged with the right one's. RecordMerger copies each record it is asked for from its
 * source repository into the result repository and rewrites the reference to the new id. The three
 * repositories are set on the shared merger before merging, so one instance must not run
 * overlapping calls.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.FilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecRef;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecordReferenceMerger;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.RecordRepository;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.Sample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SampleAsSortedArray;

/**
 * Merges two {@link FilterSample} instances
 */
class FilterSampleMerger implements IRddFunction2<FilterSample, FilterSample, FilterSample> {

    private final RecordMerger recordMerger = new RecordMerger();

    private void processSamples(Sample<Integer>[] leftSamples, Sample<Integer>[] rightSamples) {
        // Both arrays must have the same length and order, index i meaning the same rule or
        // aggregation on each side; the loop runs over the left length.
        for (int i = 0; i < leftSamples.length; i++) {
            SampleAsSortedArray<Integer> leftSampleSorted = leftSamples[i].asSortedArray();
            SampleAsSortedArray<Integer> rightSampleSorted = rightSamples[i].asSortedArray();

            leftSampleSorted.merge(rightSampleSorted, recordMerger);
        }
    }

    @Override
    public FilterSample call(FilterSample leftFilterSample, FilterSample rightFilterSample) throws Exception {
        FilterSample resultSample = new FilterSample(leftFilterSample);

        recordMerger.setLeftRepository(leftFilterSample.getRecordRepository());
        recordMerger.setRightRepository(rightFilterSample.getRecordRepository());
        recordMerger.setResultRepository(resultSample.getRecordRepository());

        processSamples(leftFilterSample.getRulesSamples(), rightFilterSample.getRulesSamples());
        processSamples(leftFilterSample.getAggregationsSamples(), rightFilterSample.getAggregationsSamples());

        return resultSample;
    }


    private static class RecordMerger implements RecordReferenceMerger<Integer> {

        /**
         * Transient, so they are not serialized with the function; each call sets them anew before
         * merging.
         */
        private transient RecordRepository leftRepository;
        private transient RecordRepository rightRepository;
        private transient RecordRepository resultRepository;

        @Override
        public RecRef<Integer> getMergedFromLeft(RecRef<Integer> leftRecordRef) {
            return getMerged(leftRepository, leftRecordRef);
        }

        @Override
        public RecRef<Integer> getMergedFromRight(RecRef<Integer> rightRecordRef) {
            return getMerged(rightRepository, rightRecordRef);
        }

        private RecRef<Integer> getMerged(RecordRepository fromRepo, RecRef<Integer> recRef) {
            RecordRepository.RecordEntry recordEntry = fromRepo.get(recRef.getId());

            int rid;
            // A record referenced by several samples is added to the result once: the first time
            // its new id is stored on the source entry, and later references reuse it. E.g. if
            // left record 4 lands as result id 0, every further left reference to 4 also becomes
            // 0.
            if (recordEntry.hasNewId()) {
                rid = recordEntry.getNewId();
            } else {
                rid = resultRepository.add(recordEntry.getRecord());
                recordEntry.setNewId(rid);
            }
            // Only the id changes; the random value stays as it was.
            return new RecRef<>(recRef.getRand(), rid);
        }

        public void setLeftRepository(RecordRepository leftRepository) {
            this.leftRepository = leftRepository;
        }

        public void setRightRepository(RecordRepository rightRepository) {
            this.rightRepository = rightRepository;
        }

        public void setResultRepository(RecordRepository resultRepository) {
            this.resultRepository = resultRepository;
        }

    }

}
