/*
 * Builds one bounded sample per rule and one per aggregation, each holding Integer record ids,
 * plus a RecordRepository that stores the records those ids point to. The getters return the live
 * arrays and repository, so callers change this state directly.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

public class FilterSample {
    Sample<Integer>[] rulesSamples;
    Sample<Integer>[] aggsSamples;
    RecordRepository recordRepository;

    FilterSample() {
    }

    public FilterSample(int sampleSize, int rulesCount, int aggsCount) {
        this.rulesSamples = new Sample[rulesCount];
        for (int i = 0; i < rulesSamples.length; i++){
            rulesSamples[i] = new SampleImpl<Integer>(sampleSize);
        }

        this.aggsSamples = new Sample[aggsCount];
        for (int i = 0; i < aggsSamples.length; i++){
            aggsSamples[i] = new SampleImpl<Integer>(sampleSize);
        }

        // Gives one slot per sample position plus one, and the number of samples as the free-list
        // growth step; e.g. sampleSize 10, 2 rules and 1 aggregation give 31 slots and a step of
        // 3.
        this.recordRepository = new RecordRepository((rulesCount + aggsCount) * sampleSize + 1, rulesCount + aggsCount);
    }

    public FilterSample(FilterSample toClone) {
        // The sample arrays are shared with the source, while the repository below starts empty
        // with the source's capacity and step.
        this.rulesSamples = toClone.rulesSamples;
        this.aggsSamples = toClone.aggsSamples;

        this.recordRepository = new RecordRepository(toClone.recordRepository.records.length, toClone.recordRepository.maxChangeSize);
    }

    public Sample<Integer>[] getRulesSamples() {
        return rulesSamples;
    }

    public Sample<Integer>[] getAggregationsSamples() {
        return aggsSamples;
    }

    public RecordRepository getRecordRepository() {
        return recordRepository;
    }

}
