/*
 * A run context that also exposes a JavaSparkContext and a Hadoop MapReduce Job.
 */
package com.garnolor.dqd.spark.engine;

import com.garnolor.dqd.core.IDqdRunContext;

import org.apache.hadoop.mapreduce.Job;
import org.apache.spark.api.java.JavaSparkContext;

public interface IDqdSparkRunContext extends IDqdRunContext {
    public JavaSparkContext getSparkContext();

    public Job getJob();
}
