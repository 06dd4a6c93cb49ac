/*
 * Contract for turning a dataset of processed records into a map of filter combinations holding
 * counted rule and aggregation results.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;

public interface FilterCombinationsRunner {
    IDqdFilterCombinationMap run(IRdd<IDqdProcRecord> rdd);
}
