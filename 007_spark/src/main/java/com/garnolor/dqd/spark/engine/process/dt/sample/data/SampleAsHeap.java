/*
 * Heap view used to fill a sample and swap out its largest-rand reference.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.data;

public interface SampleAsHeap<ID extends Number> {
    void addToHeap(RecRef<ID> recordRef);

    boolean isFull();

    void replaceHeapMax(RecRef<ID> recordRef);

    RecRef<ID> getMax();
}
