// Stand-in for the host platform: a one-argument function run on RDD elements. The RDD wrappers
// carry it to Spark Kryo-serialized.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public interface IRddFunction<T, R> extends Serializable {

    R call(T t) throws Exception;
}
