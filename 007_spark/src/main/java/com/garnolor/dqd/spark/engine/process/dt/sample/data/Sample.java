/*
 * Bounded sample of record references, seen either as a max heap by rand or as an ascending array.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

public interface Sample<ID extends Number> extends Iterable<RecRef<ID>> {
    boolean isMaxHeap();

    SampleAsHeap<ID> asHeap();

    boolean isMinSorted();

    SampleAsSortedArray<ID> asSortedArray();

    int size();

    RecRef<ID> get(int index);

    Sample<ID> copy();
}
