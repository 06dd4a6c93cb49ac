/*
 * Feeds three records through the creator, value merger and merger of one filter combination, and
 * checks two things: a record pushed out of one rule's sample survives the merge because another
 * rule's sample still holds it, and a record held by no sample is left out of the shared
 * repository.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.spark.engine.process.DqdSparkProcRecord;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.FilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.Sample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SamplingRecord;

import org.junit.jupiter.api.Test;

/**
 * The samples of one filter combination, combined by the three functions that
 * MultiFilterDtSampler hands to combineByKey: sample size 1, two rules.
 */
class FilterSampleCombineTest {

    @Test
    void aRecordEvictedFromOneSampleStaysInTheOtherAfterTheMerge() throws Exception {
        IDqdProcRecord first = new DqdSparkProcRecord(new Object[] {1}, 0, 2, 0);
        IDqdProcRecord second = new DqdSparkProcRecord(new Object[] {2}, 0, 2, 0);
        IDqdProcRecord third = new DqdSparkProcRecord(new Object[] {3}, 0, 2, 0);
        FilterSampleCreator creator = new FilterSampleCreator(1, 2, 0);

        // one partition: the first record fails both rules, the second takes its place for rule 0
        FilterSample left = new FilterSampleValueMerger().call(creator.call(invalid(0.9, first, 0, 1)), invalid(0.5, second, 0));
        // Rule 0 now holds random value 0.5 on the left and 0.7 on the right, and the assertions
        // expect the 0.5 record to win; 0.5 is the lowest of the three values.
        FilterSample right = creator.call(invalid(0.7, third, 0));
        FilterSample merged = new FilterSampleMerger().call(left, right);

        assertSame(second, record(merged, merged.getRulesSamples()[0]));
        assertSame(first, record(merged, merged.getRulesSamples()[1]));
        // Only first and second remain: third lost rule 0 and belongs to no other sample.
        assertEquals(2, merged.getRecordRepository().size());
    }

    private static SamplingRecord invalid(double random, IDqdProcRecord record, int... ruleIdxs) {
        return new SamplingRecord(random, record, ruleIdxs, new int[0]);
    }

    /**
     * For assertSame to pass, the repository must hand back the very instance created above, found
     * by the id of the sample's single entry.
     */
    private static IDqdProcRecord record(FilterSample filterSample, Sample<Integer> sample) {
        return filterSample.getRecordRepository().get(sample.get(0).getId()).getRecord();
    }
}
