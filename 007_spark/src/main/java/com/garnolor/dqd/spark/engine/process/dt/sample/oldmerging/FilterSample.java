/*
 * Carries one filter combination's drill-through sample: per rule and per aggregation, an array of
 * (random key, repository index) pairs, plus the repository of records those indexes point to.
 * Fields are package-private so the samplers in this package read and replace them directly.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldmerging;

import com.garnolor.dqd.commons.IDqdProcRecord;

import scala.Tuple2;

public class FilterSample {
    /**
     * indexes of records in {@link #recordRepository} with respective random factors
     */
    Tuple2<Double, Integer>[][] rulesSamples;
    Tuple2<Double, Integer>[][] aggsSamples;
    IDqdProcRecord[] recordRepository;

    FilterSample() {

    }

    public FilterSample(Tuple2<Double, Integer>[][] rulesSamples, Tuple2<Double, Integer>[][] aggsSamples, IDqdProcRecord[] recordRepository) {
        this.rulesSamples = rulesSamples;
        this.aggsSamples = aggsSamples;
        this.recordRepository = recordRepository;
    }

    @SuppressWarnings("unchecked")
    public FilterSample(int sampleSize, int rulesCount, int aggsCount) {
        rulesSamples = new Tuple2[rulesCount][];
        for (int i = 0; i < rulesSamples.length; i++) {
            rulesSamples[i] = new Tuple2[sampleSize];
        }
        aggsSamples = new Tuple2[aggsCount][];
        for (int i = 0; i < aggsSamples.length; i++) {
            aggsSamples[i] = new Tuple2[sampleSize];
        }
        // Sized for the case where every entry of every slot holds its own record, e.g. sampleSize
        // 5 with 3 rules and 2 aggregations gives 25.
        recordRepository = new IDqdProcRecord[(rulesCount + aggsCount) * sampleSize];
    }

    public Tuple2<Double, Integer>[][] getRulesSamples() {
        return rulesSamples;
    }

    public Tuple2<Double, Integer>[][] getAggregationsSamples() {
        return aggsSamples;
    }

    public IDqdProcRecord[] getRecordRepository() {
        return recordRepository;
    }
}
