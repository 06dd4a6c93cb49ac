// Stand-in for the host platform: the actions of an RDD (every IRdd is one).
package com.garnolor.dqc.tasks.common.spark;

import java.util.Iterator;

public interface IRddB<T> extends IRdd<T> {

    int partitions();

    T reduce(IRddFunction2<T, T, T> f);

    T treeReduce(IRddFunction2<T, T, T> f);

    Iterator<T> toLocalIterator();

    long count();
}
