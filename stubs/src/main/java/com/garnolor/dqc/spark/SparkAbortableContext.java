// Stand-in for the host platform: lets a Spark plan run be aborted; runs here end by themselves.
package com.garnolor.dqc.spark;

public class SparkAbortableContext {
}
