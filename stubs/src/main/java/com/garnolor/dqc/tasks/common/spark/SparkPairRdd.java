// Stand-in for the host platform: IPairRdd over a JavaPairRDD; pairs are scala.Tuple2 inside
// Spark and IPair outside. Functions travel Kryo-serialized.
package com.garnolor.dqc.tasks.common.spark;

import com.garnolor.dqc.spark.util.KryoClosureSerialization;
import com.garnolor.dqc.spark.util.KryoClosureSerialization.Box;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaPairRDD;

public class SparkPairRdd<K, V> implements IPairRdd<K, V> {

    private final JavaPairRDD<K, V> rdd;

    public SparkPairRdd(JavaPairRDD<K, V> rdd) {
        this.rdd = rdd;
    }

    @Override
    public <W> IPairRdd<K, IPair<Iterable<V>, Iterable<W>>> cogroup(IPairRdd<K, W> other) {
        return new SparkPairRdd<>(rdd.cogroup(((SparkPairRdd<K, W>) other).rdd).mapValues(t -> new Pair<>(t._1(), t._2())));
    }

    @Override
    public <R> IRdd<R> flatMap(IRddFunction2<K, V, Iterator<R>> f) {
        final Box<IRddFunction2<K, V, Iterator<R>>> b = KryoClosureSerialization.box(f);
        return new SparkRdd<>(rdd.flatMap(t -> b.get().call(t._1(), t._2())));
    }

    @Override
    public <C> IPairRdd<K, C> combineByKey(IRddFunction<V, C> createCombiner, IRddFunction2<C, V, C> mergeValue, IRddFunction2<C, C, C> mergeCombiners) {
        final Box<IRddFunction<V, C>> b1 = KryoClosureSerialization.box(createCombiner);
        final Box<IRddFunction2<C, V, C>> b2 = KryoClosureSerialization.box(mergeValue);
        final Box<IRddFunction2<C, C, C>> b3 = KryoClosureSerialization.box(mergeCombiners);
        return new SparkPairRdd<>(rdd.combineByKey(v -> b1.get().call(v), (c, v) -> b2.get().call(c, v), (c1, c2) -> b3.get().call(c1, c2)));
    }

    @Override
    public <R> IPairRdd<K, R> mapValues(IRddFunction<V, R> f) {
        final Box<IRddFunction<V, R>> b = KryoClosureSerialization.box(f);
        return new SparkPairRdd<>(rdd.mapValues(v -> b.get().call(v)));
    }

    @Override
    public IPairRdd<K, V> toRdd() {
        return this;
    }

    @Override
    public Map<K, V> reduceByKeyLocally(IRddFunction2<V, V, V> f) {
        final Box<IRddFunction2<V, V, V>> b = KryoClosureSerialization.box(f);
        return rdd.reduceByKeyLocally((x, y) -> b.get().call(x, y));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<IPair<K, V>> toLocalIterator() {
        return new FunctionIterator(rdd.toLocalIterator(), t -> new Pair<>(t._1(), t._2()));
    }

    @Override
    public void saveAsNewAPIHadoopDataset(Configuration conf) {
        rdd.saveAsNewAPIHadoopDataset(conf);
    }
}
