/*
 * Builds drill-through samples for a model with several filters and writes them for every filter
 * combination, including the #ALL# rollups. Each record is wrapped with its rule and aggregation
 * participation and keyed by a ListKey of its filter column values. Records are then combined per
 * key into a FilterSample and sorted. The specific samples are pulled to the driver and written by
 * MultiFilterDtWriter. The processed samples it returns are expanded into every parent key that
 * has one or more positions set to #ALL#, merged per key in generateAndReduce, and written in a
 * second pass, so specific combinations are always written before parents.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample;

import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqc.tasks.common.spark.IPairRdd;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqc.tasks.common.spark.IRddPairFlatFunction;
import com.garnolor.dqc.tasks.common.spark.IRddPairFunction;
import com.garnolor.dqc.tasks.common.spark.Pair;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.ListKey;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.FilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.ProcessedFilterSample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.Sample;
import com.garnolor.dqd.spark.engine.process.dt.sample.data.SamplingRecord;
import com.garnolor.dqd.spark.engine.process.tasks.filters.FilterCombinationKeyGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * {@link SparkDrillThroughSampler} implementation used when current DQ Model has multiple filters
 */
public class MultiFilterDtSampler extends FilterDtSamplerBase {

  /**
   * Builds a record's ListKey from the filter columns, in the order the filters were given.
   */
  private final FilterCombinationKeyGenerator filterCombKeyGen;
  private final MultiFilterDtWriter multiDtWriter;

  public MultiFilterDtSampler(int sampleSize, long seedRoot, List<DqdFilter> filters, DqdProcRecordFormat centralEntityRF,
      IDqdFilterCombinationMap filterCombinationMap, IDqdDrillThroughWriter dtWriter) {
    super(sampleSize, seedRoot, centralEntityRF, filterCombinationMap, dtWriter);

    // One binding per filter, indexed like the filter list, so key position i holds the value of
    // filter i's column.
    DqdProcRecordFormat.ColumnBinding[] bindings = new DqdProcRecordFormat.ColumnBinding[filters.size()];
    int i = 0;
    for (DqdFilter dqdFilter : filters) {
      bindings[i++] = centralEntityRF.createColumnBinding(dqdFilter.getColumn().getName());
    }
    this.filterCombKeyGen = new FilterCombinationKeyGenerator(bindings);

    // Wraps the base class's single-filter writer so every combination, specific or parent, goes
    // through the same writer.
    this.multiDtWriter = new MultiFilterDtWriter(filterCombinationMap, filterDtWriter);
  }

  @Override
  public void run(IRdd<IDqdProcRecord> centralEntityRdd) throws DqdException {
    // Each partition gets its own seed derived from seedRoot, see SamplingRecordPartitionMapper.
    IRdd<SamplingRecord> samplingRecordsRDD = centralEntityRdd.mapPartitionsWithIndex(
        new SamplingRecordPartitionMapper(seedRoot, mainDimRuleResolvers, aggsCount),
        false);
    IPairRdd<ListKey, SamplingRecord> samplingRecordsByFilterKeyRDD = samplingRecordsRDD
        .mapToPair(new FilterCombinationKeySamplingRecordPairMapper(this.filterCombKeyGen));
    // FilterSampleCreator, FilterSampleValueMerger and FilterSampleMerger are passed as the
    // create, merge-value and merge-combiners functions, giving one FilterSample per distinct
    // filter key.
    IPairRdd<ListKey, FilterSample> filterSamplesByKeyRDD = samplingRecordsByFilterKeyRDD.combineByKey(
        new FilterSampleCreator(sampleSize, mainDimRuleResolvers.length, aggsCount), new FilterSampleValueMerger(),
        new FilterSampleMerger());
    filterSamplesByKeyRDD = filterSamplesByKeyRDD.mapValues(new AllSamplesSortedMapper());
    // toLocalIterator streams the keyed samples to the driver, where they are written and turned
    // into the ProcessedFilterSample pairs that the parent pass needs.
    List<IPair<ListKey, ProcessedFilterSample>> processedFilterSamplesByKey = multiDtWriter
        .writeSpecificFilterSamplesDtToDatamart(filterSamplesByKeyRDD.toRdd().toLocalIterator());
    // Parent rollups are built from the processed specific samples in a local list, not from the
    // raw records.
    processedFilterSamplesByKey = generateAndReduce(processedFilterSamplesByKey);
    multiDtWriter.writeParentFilterSamplesDtToDatamart(processedFilterSamplesByKey);
  }

  /**
   * Expands each specific sample into all its parent keys and merges the samples that land on the
   * same key. Example: keys [a,x] and [b,x] both yield [#ALL#,x] and [#ALL#,#ALL#], so each of
   * those holds the merge of two samples, while [a,#ALL#] and [b,#ALL#] hold one each. The
   * specific keys themselves are not in the result.
   */
  private static List<IPair<ListKey, ProcessedFilterSample>> generateAndReduce(List<IPair<ListKey, ProcessedFilterSample>> samplePairs) {

    FilterCombinationParentKeysGeneratorFlatMapper generator = new FilterCombinationParentKeysGeneratorFlatMapper();
    Map<ListKey, ProcessedFilterSample> reduceMap = new HashMap<ListKey, ProcessedFilterSample>();
    for (IPair<ListKey, ProcessedFilterSample> samplePair : samplePairs) {
      for (IPair<ListKey, ProcessedFilterSample> genPair : generator.call(samplePair)) {
        ListKey key = genPair._1();
        ProcessedFilterSample slot = reduceMap.get(key);
        // The first sample for a key is stored as is and later ones are merged into it, so the
        // stored object is changed by merge.
        if (slot == null) {
          reduceMap.put(key, genPair._2());
          continue;
        }
        slot.merge(genPair._2());
      }
    }

    // Result order follows HashMap iteration and is not tied to input order.
    List<IPair<ListKey, ProcessedFilterSample>> out = new ArrayList<IPair<ListKey, ProcessedFilterSample>>(reduceMap.size());
    for (Map.Entry<ListKey, ProcessedFilterSample> me : reduceMap.entrySet()) {
      out.add(new Pair<ListKey, ProcessedFilterSample>(me.getKey(), me.getValue()));
    }
    return out;
  }

  /**
   * Maps each ListKey to its filter combination and routes specific and parent samples to the
   * single-filter writer.
   */
  private static class MultiFilterDtWriter {

    private final Map<ListKey, IDqdFilterCombination> filterCombinationsByListKeyMap = new HashMap<ListKey, IDqdFilterCombination>();
    private final SingleFilterDtWriter filterDtWriter;

    public MultiFilterDtWriter(IDqdFilterCombinationMap filterCombinationMap, SingleFilterDtWriter filterDtWriter) {
      this.filterDtWriter = filterDtWriter;
      // getAll is keyed by Object[]; the keys are rewrapped as ListKey, the same key type built
      // for records and generated parents, so lookups use one key type.
      for (Map.Entry<Object[], IDqdFilterCombination> filterComb : filterCombinationMap.getAll().entrySet()) {
        filterCombinationsByListKeyMap.put(new ListKey(filterComb.getKey()), filterComb.getValue());
      }
    }

    public List<IPair<ListKey, ProcessedFilterSample>> writeSpecificFilterSamplesDtToDatamart(Iterator<IPair<ListKey, FilterSample>> filterSamplesByKeyIterator)
        throws DqdException {
      List<IPair<ListKey, ProcessedFilterSample>> processedFilterSamples = new ArrayList<IPair<ListKey, ProcessedFilterSample>>(
          filterCombinationsByListKeyMap.size());
      // Running offset passed to each write: the sum of the record repository sizes of the samples
      // written before it. Example: repositories of size 5 and 3 give offsets 0 and 5, and the
      // next would get 8.
      long recordIdBaseForFilter = 0;
      while (filterSamplesByKeyIterator.hasNext()) {
        IPair<ListKey, FilterSample> filterSampleTuple = filterSamplesByKeyIterator.next();
        ListKey listKey = filterSampleTuple._1();
        FilterSample filterSample = filterSampleTuple._2();
        IDqdFilterCombination filterCombination = filterCombinationsByListKeyMap.get(listKey);
        ProcessedFilterSample processedFilterSample = filterDtWriter.writeFilterDtToDatamart(filterSample, filterCombination,
            recordIdBaseForFilter);

        processedFilterSamples.add(new Pair<ListKey, ProcessedFilterSample>(listKey, processedFilterSample));

        recordIdBaseForFilter += filterSample.getRecordRepository().size();
      }
      return processedFilterSamples;
    }

    public void writeParentFilterSamplesDtToDatamart(List<IPair<ListKey, ProcessedFilterSample>> parentFCs) throws DqdException {
      for (IPair<ListKey, ProcessedFilterSample> parentFS : parentFCs) {
        // Parents are written with the two-argument overload, which takes no record offset.
        filterDtWriter.writeFilterDtToDatamart(parentFS._2(), filterCombinationsByListKeyMap.get(parentFS._1()));
      }
    }
  }

  /**
   * Pairs each sampling record with the ListKey of its wrapped record's filter values, the key
   * used by combineByKey.
   */
  private static class FilterCombinationKeySamplingRecordPairMapper implements IRddPairFunction<SamplingRecord, ListKey, SamplingRecord> {

    private final FilterCombinationKeyGenerator filterCombKeyGen;

    public FilterCombinationKeySamplingRecordPairMapper(FilterCombinationKeyGenerator filterCombKeyGen) {
      this.filterCombKeyGen = filterCombKeyGen;
    }

    @Override
    public IPair<ListKey, SamplingRecord> call(SamplingRecord recordWithPartcptn) throws Exception {
      return new Pair<ListKey, SamplingRecord>(filterCombKeyGen.getKeyForRecord(recordWithPartcptn.getRecord()), recordWithPartcptn);
    }
  }

  /**
   * Produces every parent key of one key by setting each non-empty subset of positions to #ALL#.
   * For each position i the list is doubled by copying all entries so far with position i set; for
   * [a,b] this gives [#ALL#,b], then [a,#ALL#] and [#ALL#,#ALL#], which is 2^n - 1 parents once
   * the original at index 0 is dropped. Each parent is paired with its own call to
   * filterSample.copy().
   */
  private static class FilterCombinationParentKeysGeneratorFlatMapper
      implements IRddPairFlatFunction<IPair<ListKey, ProcessedFilterSample>, ListKey, ProcessedFilterSample> {
    @Override
    public Iterable<IPair<ListKey, ProcessedFilterSample>> call(IPair<ListKey, ProcessedFilterSample> filterSampleTuple) {
      ProcessedFilterSample filterSample = filterSampleTuple._2();
      ListKey key = filterSampleTuple._1();
      List<IPair<ListKey, ProcessedFilterSample>> parentFilters = new ArrayList<IPair<ListKey, ProcessedFilterSample>>();
      parentFilters.add(filterSampleTuple);
      int keySize = key.getKeys().length;
      for (int i = 0; i < keySize; i++) {
        // Size is captured before the inner loop so entries added in this pass are not expanded
        // again for the same position.
        int parentFiltersSize = parentFilters.size();
        for (int j = 0; j < parentFiltersSize; j++) {
          IPair<ListKey, ProcessedFilterSample> processedFilterSampleTuple2 = parentFilters.get(j);
          Object[] parentKeys = Arrays.copyOf(processedFilterSampleTuple2._1().getKeys(), keySize);
          parentKeys[i] = "#ALL#";
          parentFilters.add(new Pair<ListKey, ProcessedFilterSample>(new ListKey(parentKeys), filterSample.copy()));
        }
      }
      // Index 0 is the input pair itself, dropped so only parents are returned.
      return parentFilters.subList(1, parentFilters.size());
    }
  }

  private static class ProcessedFilterSampleReducer
      implements IRddFunction2<ProcessedFilterSample, ProcessedFilterSample, ProcessedFilterSample> {
    @Override
    public ProcessedFilterSample call(ProcessedFilterSample filterSample, ProcessedFilterSample otherFilterSample) {
      filterSample.merge(otherFilterSample);
      return filterSample;
    }
  }

  /**
   * Applied through mapValues before the samples are pulled to the driver, so each rule and
   * aggregation Sample is sorted when written.
   */
  private static class AllSamplesSortedMapper implements IRddFunction<FilterSample, FilterSample> {

    @Override
    public FilterSample call(FilterSample filterSample) throws Exception {
      sortSamples(filterSample.getRulesSamples());
      sortSamples(filterSample.getAggregationsSamples());
      return filterSample;
    }

    private void sortSamples(Sample[] samples) {
      for (Sample sample : samples) {
        sample.asSortedArray(); // called for its side effect of sorting the sample
      }
    }
  }
}
