package com.garnolor.dqc.spark;

/**
 * Stand-in for the host platform: lets a Spark plan run be aborted; runs here end by themselves.
 */
public class SparkAbortableContext {
}
