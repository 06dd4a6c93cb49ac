// Stand-in for the host platform: plain immutable key/value pair.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public class Pair<K, V> implements IPair<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    private final K k;
    private final V v;

    public Pair(K k, V v) {
        this.k = k;
        this.v = v;
    }

    @Override
    public K _1() {
        return k;
    }

    @Override
    public V _2() {
        return v;
    }

    @Override
    public String toString() {
        return "(" + k + "," + v + ")";
    }
}
