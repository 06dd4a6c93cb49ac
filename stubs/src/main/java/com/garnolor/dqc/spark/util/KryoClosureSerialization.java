// Stand-in for the host platform: carries functions whose classes are not java.io.Serializable
// into Spark closures. The function is written with Spark's Kryo serializer (the settings of the
// running Spark environment, e.g. its registrator) and read back once per deserialized closure,
// so every task works on its own copy.
package com.garnolor.dqc.spark.util;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.serializer.SerializerInstance;

import scala.reflect.ClassTag;
import scala.reflect.ClassTag$;

public final class KryoClosureSerialization {

    private static SparkEnv cachedEnv;
    private static KryoSerializer cachedSerializer;

    private KryoClosureSerialization() {
    }

    public static <T1, T2, R> Function2<T1, T2, R> wrap(Function2<T1, T2, R> f) {
        final Box<Function2<T1, T2, R>> box = box(f);
        return (a, b) -> box.get().call(a, b);
    }

    public static <T, K, V> PairFunction<T, K, V> wrap(PairFunction<T, K, V> f) {
        final Box<PairFunction<T, K, V>> box = box(f);
        return t -> box.get().call(t);
    }

    public static <T> Box<T> box(T object) {
        return new Box<>(serializer().serialize(object, anyRef()));
    }

    @SuppressWarnings("unchecked")
    private static <T> ClassTag<T> anyRef() {
        return (ClassTag<T>) ClassTag$.MODULE$.AnyRef();
    }

    private static synchronized SerializerInstance serializer() {
        SparkEnv env = SparkEnv.get();
        if (cachedSerializer == null || env != cachedEnv) {
            cachedSerializer = new KryoSerializer(env != null ? env.conf() : new SparkConf(false));
            cachedEnv = env;
        }
        return cachedSerializer.newInstance();
    }

    /**
     * Java-serializable holder of a Kryo-serialized object.
     */
    public static final class Box<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final byte[] bytes;
        private transient T value;

        private Box(ByteBuffer buf) {
            this.bytes = new byte[buf.remaining()];
            buf.get(this.bytes);
        }

        public synchronized T get() {
            if (value == null) {
                value = serializer().deserialize(ByteBuffer.wrap(bytes), anyRef());
            }
            return value;
        }
    }
}
