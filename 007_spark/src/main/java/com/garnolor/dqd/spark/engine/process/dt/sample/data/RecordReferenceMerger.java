/*
 * Chooses the reference stored for each entry taken from either side during a merge.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

public interface RecordReferenceMerger<ID extends Number> {
    RecRef<ID> getMergedFromLeft(RecRef<ID> leftRecordRef);

    RecRef<ID> getMergedFromRight(RecRef<ID> rightRecordRef);
}
