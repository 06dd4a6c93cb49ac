/*
 * Carries one record, the random value drawn for it and two index arrays. The constructor stores
 * the arrays passed as ruleParticipationIdxs and aggParticipationIdxs in invalidRuleIdxs and
 * invalidAggregationIdxs as the same array objects, and the getters return them unchanged.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

import com.garnolor.dqd.commons.IDqdProcRecord;

public class SamplingRecord {
    double random;
    IDqdProcRecord record;
    int[] invalidRuleIdxs;
    int[] invalidAggregationIdxs;

    SamplingRecord() {}

    public SamplingRecord(double random, IDqdProcRecord record, int[] ruleParticipationIdxs, int[] aggParticipationIdxs) {
        this.random = random;
        this.record = record;
        this.invalidRuleIdxs = ruleParticipationIdxs;
        this.invalidAggregationIdxs = aggParticipationIdxs;
    }

    public double getRandom() {
        return random;
    }

    public IDqdProcRecord getRecord() {
        return record;
    }

    public int[] getInvalidRuleIdxs() {
        return invalidRuleIdxs;
    }

    public int[] getInvalidAggregationIdxs() {
        return invalidAggregationIdxs;
    }
}
