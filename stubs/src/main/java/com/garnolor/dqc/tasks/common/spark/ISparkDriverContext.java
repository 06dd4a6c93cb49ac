// Stand-in for the host platform: what a Spark plan driver knows of the driver side (the local
// Spark plan driver stand-in needs nothing of it).
package com.garnolor.dqc.tasks.common.spark;

public interface ISparkDriverContext {
}
