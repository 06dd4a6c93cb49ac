// Stand-in for the host platform: an RDD of key/value pairs (see SparkPairRdd, a thin wrapper over
// JavaPairRDD).
package com.garnolor.dqc.tasks.common.spark;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public interface IPairRdd<K, V> {

    <W> IPairRdd<K, IPair<Iterable<V>, Iterable<W>>> cogroup(IPairRdd<K, W> other);

    <R> IRdd<R> flatMap(IRddFunction2<K, V, Iterator<R>> f);

    <C> IPairRdd<K, C> combineByKey(IRddFunction<V, C> createCombiner, IRddFunction2<C, V, C> mergeValue, IRddFunction2<C, C, C> mergeCombiners);

    <R> IPairRdd<K, R> mapValues(IRddFunction<V, R> f);

    IPairRdd<K, V> toRdd();

    Map<K, V> reduceByKeyLocally(IRddFunction2<V, V, V> f);

    Iterator<IPair<K, V>> toLocalIterator();

    void saveAsNewAPIHadoopDataset(Configuration conf);
}
