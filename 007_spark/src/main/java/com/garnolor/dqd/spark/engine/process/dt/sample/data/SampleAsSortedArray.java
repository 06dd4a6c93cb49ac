/*
 * Sorted view through which two samples are combined into one.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

public interface SampleAsSortedArray<ID extends Number> {
    void merge(SampleAsSortedArray<ID> other, RecordReferenceMerger<ID> recRefMerger);
}
