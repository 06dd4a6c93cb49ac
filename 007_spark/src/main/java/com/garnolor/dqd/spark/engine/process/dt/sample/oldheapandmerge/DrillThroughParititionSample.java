/*
 * Carries one partition's sampling result: the sample for each filter combination, which refers to
 * records only by id, and the stored records paired with those ids.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldheapandmerge;

import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.io.ListKey;

import scala.Tuple2;

public class DrillThroughParititionSample {

    Tuple2<ListKey, FilterCombinationSample>[] filterCombinationSamples;
    Tuple2<Long, IDqdProcRecord>[] records;

    public DrillThroughParititionSample() {
    }

    public DrillThroughParititionSample(
            Tuple2<ListKey, FilterCombinationSample>[] filterCombinationSamples,
            Tuple2<Long, IDqdProcRecord>[] records) {
        this.filterCombinationSamples = filterCombinationSamples;
        this.records = records;
    }

}
