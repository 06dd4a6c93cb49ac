// Stand-in for the host platform: a resource (e.g. a table) a Spark plan reads or writes as a
// whole, before or after the plan runs.
package com.garnolor.dqc.spark.resources;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaSparkContext;

public interface ISparkResource {

    void processBatch(JavaSparkContext jsc, Configuration conf, ResourceRegistry.ResourceEndPoint ep) throws Exception;
}
