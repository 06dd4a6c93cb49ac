package com.garnolor.dqc.tasks.common.spark;

/**
 * Stand-in for the host platform: a key/value pair of a pair RDD.
 */
public interface IPair<K, V> {

    K _1();

    V _2();
}
