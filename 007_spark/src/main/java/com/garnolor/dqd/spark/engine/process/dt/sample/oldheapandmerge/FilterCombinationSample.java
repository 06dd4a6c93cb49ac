/*
 * Holds one filter combination's sample as (random value, record id) pairs, one array per rule and
 * one per aggregation, each sorted by ascending random value when built by
 * FilterCombinationSampleHeaps.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldheapandmerge;

import scala.Tuple2;

public class FilterCombinationSample {

    Tuple2<Double, Long>[][] rulesSamples;
    Tuple2<Double, Long>[][] aggsSamples;

    FilterCombinationSample() {
    }

    public FilterCombinationSample(Tuple2<Double, Long>[][] rulesSamples, Tuple2<Double, Long>[][] aggsSamples) {
        this.rulesSamples = rulesSamples;
        this.aggsSamples = aggsSamples;
    }

    public Tuple2<Double, Long>[][] getRulesSamples() {
        return rulesSamples;
    }

    public Tuple2<Double, Long>[][] getAggregationsSamples() {
        return aggsSamples;
    }
}
