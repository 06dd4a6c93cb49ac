// Stand-in for the host platform: maps an RDD element to a key/value pair.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public interface IRddPairFunction<T, K, V> extends Serializable {

    IPair<K, V> call(T t) throws Exception;
}
