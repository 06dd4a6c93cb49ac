/*
 * Holds per-rule and per-aggregation samples keyed by Long ids and combines two such holders.
 * merge folds another instance's samples into these ones by position, and copy makes an
 * independent duplicate when the originals must be kept. Merging turns the samples on both sides
 * into sorted arrays, so afterwards none of them can be used as a heap.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

public class ProcessedFilterSample {
    /**
     * Passes each chosen reference through unchanged, so merged samples keep their original ids.
     */
    private static final RecordReferenceMerger<Long> NO_MERGE_RECORD_REFERENCE = new RecordReferenceMerger<Long>() {
        @Override
        public RecRef<Long> getMergedFromLeft(RecRef<Long> leftRecordRef) {
            return leftRecordRef;
        }

        @Override
        public RecRef<Long> getMergedFromRight(RecRef<Long> rightRecordRef) {
            return rightRecordRef;
        }
    };

    Sample<Long>[] rulesSamples;
    Sample<Long>[] aggsSamples;

    ProcessedFilterSample() {
    }

    public ProcessedFilterSample(Sample<Long>[] rulesSamples, Sample<Long>[] aggsSamples) {
        this.rulesSamples = rulesSamples;
        this.aggsSamples = aggsSamples;
    }

    /**
     * Each sample goes through Sample.copy, so later merges into the copy leave this instance's
     * samples as they were.
     */
    public ProcessedFilterSample copy() {
        return new ProcessedFilterSample(copySamples(rulesSamples),
                copySamples(aggsSamples));
    }

    private static Sample<Long>[] copySamples(Sample<Long>[] samples) {
        Sample<Long>[] out = new Sample[samples.length];

        for (int i = 0; i < out.length; i++) {
            out[i] = samples[i].copy();
        }

        return out;
    }

    /**
     * Samples are paired by index, so the right array needs at least as many entries as the left.
     * asSortedArray heap-sorts both sides into ascending order before merge keeps the smallest
     * rand values up to the left capacity.
     */
    private static void mergeSamplesInPlaceofLeft(Sample<Long>[] leftSamples, Sample<Long>[] rightSamples) {
        for (int i = 0; i < leftSamples.length; i++) {
            SampleAsSortedArray<Long> leftSampleAsArray = leftSamples[i].asSortedArray();
            SampleAsSortedArray<Long> rightSampleAsArray = rightSamples[i].asSortedArray();
            leftSampleAsArray.merge(rightSampleAsArray, NO_MERGE_RECORD_REFERENCE);
        }
    }

    public Sample<Long>[] getRulesSamples() {
        return rulesSamples;
    }

    public Sample<Long>[] getAggsSamples() {
        return aggsSamples;
    }

    public void merge(ProcessedFilterSample other) {
        mergeSamplesInPlaceofLeft(rulesSamples, other.rulesSamples);
        mergeSamplesInPlaceofLeft(aggsSamples, other.aggsSamples);
    }
}
