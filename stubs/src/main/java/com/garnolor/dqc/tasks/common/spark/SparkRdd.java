// Stand-in for the host platform: IRdd over a JavaRDD. Functions travel Kryo-serialized.
package com.garnolor.dqc.tasks.common.spark;

import com.garnolor.dqc.spark.util.KryoClosureSerialization;
import com.garnolor.dqc.spark.util.KryoClosureSerialization.Box;

import java.util.Iterator;

import org.apache.spark.api.java.JavaRDD;

import scala.Tuple2;

public class SparkRdd<T> implements IRddB<T> {

    private final JavaRDD<T> rdd;

    public SparkRdd(JavaRDD<T> rdd) {
        this.rdd = rdd;
    }

    public JavaRDD<T> javaRdd() {
        return rdd;
    }

    @Override
    public <R> IRdd<R> map(IRddFunction<T, R> f) {
        final Box<IRddFunction<T, R>> b = KryoClosureSerialization.box(f);
        return new SparkRdd<>(rdd.map(t -> b.get().call(t)));
    }

    @Override
    public <R> IRdd<R> mapPartitions(IRddFunction<Iterator<T>, Iterator<R>> f) {
        final Box<IRddFunction<Iterator<T>, Iterator<R>>> b = KryoClosureSerialization.box(f);
        return new SparkRdd<>(rdd.mapPartitions(it -> b.get().call(it)));
    }

    @Override
    public <R> IRdd<R> mapPartitionsWithIndex(IRddFunction2<Integer, Iterator<T>, Iterator<R>> f, boolean preservesPartitioning) {
        final Box<IRddFunction2<Integer, Iterator<T>, Iterator<R>>> b = KryoClosureSerialization.box(f);
        return new SparkRdd<>(rdd.mapPartitionsWithIndex((i, it) -> b.get().call(i, it), preservesPartitioning));
    }

    @Override
    public <K, V> IPairRdd<K, V> mapToPair(IRddPairFunction<T, K, V> f) {
        final Box<IRddPairFunction<T, K, V>> b = KryoClosureSerialization.box(f);
        return new SparkPairRdd<>(rdd.mapToPair(t -> {
            IPair<K, V> p = b.get().call(t);
            return new Tuple2<>(p._1(), p._2());
        }));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> IPairRdd<K, V> mapPartitionsToPair(IRddFunction<Iterator<T>, Iterator<IPair<K, V>>> f) {
        final Box<IRddFunction<Iterator<T>, Iterator<IPair<K, V>>>> b = KryoClosureSerialization.box(f);
        return new SparkPairRdd<>(rdd.mapPartitionsToPair(it -> (Iterator<Tuple2<K, V>>) new FunctionIterator(b.get().call(it), p -> new Tuple2<>(p._1(), p._2()))));
    }

    @Override
    public IRdd<T> cache() {
        return cache(CacheLevel.MEMORY_ONLY);
    }

    @Override
    public IRdd<T> cache(CacheLevel level) {
        rdd.persist(level.level);
        return this;
    }

    @Override
    public IRdd<T> unpersist() {
        rdd.unpersist();
        return this;
    }

    @Override
    public IRddB<T> toRdd() {
        return this;
    }

    @Override
    public int partitions() {
        return rdd.getNumPartitions();
    }

    @Override
    public T reduce(IRddFunction2<T, T, T> f) {
        final Box<IRddFunction2<T, T, T>> b = KryoClosureSerialization.box(f);
        return rdd.reduce((x, y) -> b.get().call(x, y));
    }

    @Override
    public T treeReduce(IRddFunction2<T, T, T> f) {
        final Box<IRddFunction2<T, T, T>> b = KryoClosureSerialization.box(f);
        return rdd.treeReduce((x, y) -> b.get().call(x, y));
    }

    @Override
    public Iterator<T> toLocalIterator() {
        return rdd.toLocalIterator();
    }

    @Override
    public long count() {
        return rdd.count();
    }
}
