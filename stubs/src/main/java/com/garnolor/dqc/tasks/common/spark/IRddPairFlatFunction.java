// Stand-in for the host platform: maps an element to any number of key/value pairs.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public interface IRddPairFlatFunction<T, K, V> extends Serializable {

    Iterable<IPair<K, V>> call(T t) throws Exception;
}
