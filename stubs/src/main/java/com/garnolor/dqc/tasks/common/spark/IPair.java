// Stand-in for the host platform: a key/value pair of a pair RDD.
package com.garnolor.dqc.tasks.common.spark;

public interface IPair<K, V> {

    K _1();

    V _2();
}
