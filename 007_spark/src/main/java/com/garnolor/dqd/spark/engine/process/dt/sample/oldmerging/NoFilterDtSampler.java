/*
 * Draws drill-through samples of central-entity records when no filters are active, and writes
 * them to the datamart under a single filter combination. The deprecated JavaRDD path maps each
 * partition into FilterSample objects, merges them with a tree reduction capped at sampleSize,
 * then passes the result to the inherited filterDtWriter. The sampling state (seedRoot,
 * mainDimRuleResolvers, aggsCount, centralEntityRF, dtWriter) all comes from FilterDtSamplerBase.
 */
package com.garnolor.dqd.spark.engine.process.dt.sample.oldmerging;

import com.garnolor.dqc.spark.util.KryoClosureSerialization;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.dt.DqdDtRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdDrillThroughWriter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombination;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;

import java.util.Map;

import org.apache.spark.api.java.JavaRDD;

import scala.Tuple2;

/**
 * filter combination sampler for no-filtered case
 */
public class NoFilterDtSampler extends FilterDtSamplerBase {
	
	public NoFilterDtSampler(int sampleSize, long seedRoot, DqdProcRecordFormat centralEntityRF, IDqdFilterCombinationMap filterCombinationMap, IDqdDrillThroughWriter dtWriter) {
		super(sampleSize, seedRoot, centralEntityRF, filterCombinationMap, dtWriter);
	}

	@Override
	public void run(IRdd<IDqdProcRecord> centralEntityRdd) throws DqdException {
		// TODO implement
	}

	@Deprecated
	public void run(JavaRDD<IDqdProcRecord> centralEntityRdd) throws DqdException {
		// Each partition is turned into FilterSample objects by
		// SingleRecordAsSamplePartitionMapper, seeded from seedRoot and sized by the
		// main-dimension rule resolvers and aggregation count; false means the partitioner is not
		// kept.
		JavaRDD<FilterSample> samplesRDD = centralEntityRdd.mapPartitionsWithIndex(KryoClosureSerialization.wrap(new SingleRecordAsSamplePartitionMapper(seedRoot, mainDimRuleResolvers, aggsCount)), false);
		// treeReduce merges partial samples pairwise across levels, and SampleMerger keeps at most
		// sampleSize entries; as with Spark reduce, an empty RDD makes this throw instead of
		// returning an empty sample.
		FilterSample filterSample = samplesRDD.treeReduce(KryoClosureSerialization.wrap(new SampleMerger(sampleSize)));
		// Only the first entry of the map is used, and an empty map makes iterator().next() throw
		// NoSuchElementException.
		IDqdFilterCombination filterCombination = filterCombinationMap.getAll().entrySet().iterator().next().getValue();
		filterDtWriter.writeFilterDtToDatamart(filterSample, filterCombination, 0);
	}
	
	
	/**
	 * Writes the sampled records first, keyed by their index in recordRepository, and then the
	 * rule and aggregation relations that point back to those indexes through the Integer half of
	 * each tuple; the Double half is not read here.
	 */
	private void writeDtToDatamart(FilterSample filterSample, IDqdFilterCombination filterCombination) throws DqdException {
		// write central entity IDs
		for (int i = 0; i < filterSample.recordRepository.length; i++) {
			dtWriter.writeRecord(i, new DqdDtRecord(filterSample.recordRepository[i]));
		}
		IDqdRule.IDqdRuleInstance[] ruleInstances = centralEntityRF.getRuleInstanceList();
		// rulesSamples[i] lines up with mainDimRuleResolvers[i], whose getPosition() selects the
		// matching entry in the format's rule instance list.
		for (int i = 0; i < mainDimRuleResolvers.length; i++) {
			for (Tuple2<Double, Integer> recordRef : filterSample.rulesSamples[i]) {
				dtWriter.writeRelationRule(recordRef._2(), filterCombination.getId(), ruleInstances[mainDimRuleResolvers[i].getPosition()].getId(), ruleInstances[mainDimRuleResolvers[i].getPosition()].getCode());
			}
		}
		DqdAggregation[] aggregations = centralEntityRF.getAggregationList();
		// aggsSamples[i] lines up with the i-th aggregation in the record format's aggregation
		// list.
		for (int i = 0; i < aggregations.length; i++) {
			for (Tuple2<Double, Integer> recordRef : filterSample.aggsSamples[i]) {
				dtWriter.writeRelationAgg(recordRef._2(), filterCombination.getId(), aggregations[i].getId());
			}
		}
	}
}
