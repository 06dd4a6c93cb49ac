// Stand-in for the host platform: runs a plan on Spark, from RDDs of its input steps' records to
// RDDs of its output steps' records (by step id).
package com.garnolor.dqc.spark;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.spark.resources.ResourceRegistry;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.SparkRecord;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaSparkContext;

public interface ISparkPlanDriver {

    Map<String, IRecordFormat> getInputs();

    Map<String, IRecordFormat> getOutputs();

    /**
     * Adds the resources the plan reads or writes as a whole.
     */
    void configureResources(ResourceRegistry registry, Configuration conf);

    Map<String, IRdd<SparkRecord>> run(JavaSparkContext jsc, Map<String, IRdd<SparkRecord>> inputs) throws Exception;
}
