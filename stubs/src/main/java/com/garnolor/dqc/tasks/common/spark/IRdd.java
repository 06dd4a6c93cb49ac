// Stand-in for the host platform: an RDD of elements (see SparkRdd, a thin wrapper over JavaRDD).
package com.garnolor.dqc.tasks.common.spark;

import java.util.Iterator;

public interface IRdd<T> {

    <R> IRdd<R> map(IRddFunction<T, R> f);

    <R> IRdd<R> mapPartitions(IRddFunction<Iterator<T>, Iterator<R>> f);

    <R> IRdd<R> mapPartitionsWithIndex(IRddFunction2<Integer, Iterator<T>, Iterator<R>> f, boolean preservesPartitioning);

    <K, V> IPairRdd<K, V> mapToPair(IRddPairFunction<T, K, V> f);

    <K, V> IPairRdd<K, V> mapPartitionsToPair(IRddFunction<Iterator<T>, Iterator<IPair<K, V>>> f);

    IRdd<T> cache();

    IRdd<T> cache(CacheLevel level);

    IRdd<T> unpersist();

    IRddB<T> toRdd();
}
