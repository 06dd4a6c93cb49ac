/*
 * Builds one drill-through sample over all records for a model without filters and writes it for
 * the single filter combination. Each record is wrapped with its rule and aggregation
 * participation, and each partition is folded into one FilterSample. The partition samples are
 * merged with treeReduce, and the result is written with record offset 0.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.FilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SamplingRecord;

import java.util.Collections;
import java.util.Iterator;

/**
 * {@link SparkDrillThroughSampler} implementation used when current DQ Model does not have any filters
 */
public class NoFilterDtSampler extends FilterDtSamplerBase {

  public NoFilterDtSampler(int sampleSize, long seedRoot, DqdProcRecordFormat centralEntityRF,
      IDqdFilterCombinationMap filterCombinationMap, IDqdDrillThroughWriter dtWriter) {
    super(sampleSize, seedRoot, centralEntityRF, filterCombinationMap, dtWriter);
  }

  @Override
  public void run(IRdd<IDqdProcRecord> centralEntityRdd) throws DqdException {
    IRdd<SamplingRecord> samplesRDD = centralEntityRdd.mapPartitionsWithIndex(
        new SamplingRecordPartitionMapper(seedRoot, mainDimRuleResolvers, aggsCount),
        false);
    IRdd<FilterSample> filterSampleRDD = samplesRDD.mapPartitions(
        new FilterSamplePartitionFolder(sampleSize, mainDimRuleResolvers.length, aggsCount)
    );
    FilterSample filterSample = filterSampleRDD.toRdd().treeReduce(new FilterSampleMerger());
    // Takes the first combination in the map, which is the only one used when there are no
    // filters; on an empty map next() throws NoSuchElementException.
    IDqdFilterCombination filterCombination = filterCombinationMap.getAll().entrySet().iterator().next().getValue();
    // Offset 0 because this is the only sample written, unlike the multi-filter path where offsets
    // accumulate.
    this.filterDtWriter.writeFilterDtToDatamart(filterSample, filterCombination, 0);
  }


  /**
   * Folds a whole partition into exactly one FilterSample, using the same value merger that
   * combineByKey uses in the multi-filter path. An empty partition yields the freshly constructed
   * sample unchanged, and treeReduce still merges it in.
   */
  public static class FilterSamplePartitionFolder implements IRddFunction<Iterator<SamplingRecord>, Iterator<FilterSample>> {

    int sampleSize;
    int rulesCount;
    int aggsCount;

    FilterSamplePartitionFolder(){}

    public FilterSamplePartitionFolder(int sampleSize, int rulesCount, int aggsCount) {
      this.sampleSize = sampleSize;
      this.rulesCount = rulesCount;
      this.aggsCount = aggsCount;
    }

    @Override
    public Iterator<FilterSample> call(Iterator<SamplingRecord> samplingRecordIter) throws Exception {
      FilterSample resultFilterSample = new FilterSample(sampleSize, rulesCount, aggsCount);
      FilterSampleValueMerger valueMerger = new FilterSampleValueMerger();
      while (samplingRecordIter.hasNext())
        resultFilterSample = valueMerger.call(resultFilterSample, samplingRecordIter.next());
      return Collections.singletonList(resultFilterSample).iterator();
    }

  }
}
