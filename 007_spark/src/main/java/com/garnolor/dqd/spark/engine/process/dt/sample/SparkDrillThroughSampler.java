package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;

/**
 * {@link SparkDrillThroughSampler} interface implemented by all the Drill Through samplers
 */
public interface SparkDrillThroughSampler {

  /**
   * Main entry point to the class
   * @param centralEntityRdd The central entity rdd
   * @throws DqdException if sampling or writing the drill through fails
   */
  public void run(IRdd<IDqdProcRecord> centralEntityRdd) throws DqdException;
}
