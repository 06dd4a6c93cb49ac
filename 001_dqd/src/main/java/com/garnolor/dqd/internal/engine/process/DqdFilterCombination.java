/*
 * Holds the result state of one filter combination: a results counter per rule instance, a
 * valid/invalid pair per aggregation, samplers for main-dimension rules and for aggregations, a
 * settable id and parent links. Counters are filled first, directly or by merging another
 * combination through addResults. initSamplers should then run, since each sampler takes the
 * invalid count that its counter holds at that moment.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.dt.DqdGenericSampler;
import com.garnolor.dqd.internal.factory.DqdRuntimeFactory;
import com.garnolor.dqd.internal.factory.IDqdDimensionFactory;

public class DqdFilterCombination implements IDqdFilterCombination {

	/**
	 * Null until setId; clearId returns it to null so it can be set again.
	 */
	private Long id = null;
	private final IDqdRuleResultsCounter[] ruleResultsCounters;
	private final DqdAggregationResults[] aggregationResults;

	private final DqdGenericSampler[] ruleSamplers;
	private final DqdGenericSampler[] aggregationSamplers;
	
	/**
	 * Empty by default, so getParents returns an array even if setParents is never called.
	 */
	private IDqdFilterCombination[] parents = new IDqdFilterCombination[0];

	public DqdFilterCombination(IDqdRule.IDqdRuleInstance[] ruleInstances, int aggCount) {
		// Counts the rules whose dimension is a main dimension; only these get a rule sampler.
		int mainRulesCount = 0;

		ruleResultsCounters = new IDqdRuleResultsCounter[ruleInstances.length];

		for (int i = 0; i < ruleInstances.length; i++) {
			// Each rule's own dimension selects the factory that builds its results counter, so
			// counters line up one-to-one with ruleInstances.
			IDqdDimensionFactory fact = (IDqdDimensionFactory) DqdRuntimeFactory
					.retrieveAdaptedFactory(ruleInstances[i].getRule().getDimension());
			ruleResultsCounters[i] = fact.createResultsCounter(ruleInstances[i]);
			if (ruleInstances[i].getRule().getDimension().isMainDimension()) {
				mainRulesCount++;
			}
		}

		aggregationResults = new DqdAggregationResults[aggCount];
		for (int i = 0; i < aggCount; i++) {
			aggregationResults[i] = new DqdAggregationResults();
		}

		// Both sampler arrays stay full of nulls until initSamplers fills them.
		ruleSamplers = new DqdGenericSampler[mainRulesCount];
		aggregationSamplers = new DqdGenericSampler[aggCount];
	}

	@Override
	public void initSamplers(int sampleSize, int[] ruleInstancePositions) {
		// One position per main-dimension rule. Example: rules [A main, B not, C main] give
		// mainRulesCount 2, so positions {0, 2} make sampler 0 from counter 0 and sampler 1 from
		// counter 2.
		if (ruleSamplers.length != ruleInstancePositions.length) {
			throw new IllegalArgumentException("ruleSamplers.length != ruleInstancePositions.length");
		}

		for (int i = 0; i < ruleInstancePositions.length; i++) {
			int pos = ruleInstancePositions[i];

			long invalidCount = ruleResultsCounters[pos].getInvalid();

			ruleSamplers[i] = new DqdGenericSampler(sampleSize, invalidCount);
		}

		for (int i = 0; i < aggregationSamplers.length; i++) {
			long invalidCount = aggregationResults[i].getInvalid();

			aggregationSamplers[i] = new DqdGenericSampler(sampleSize, invalidCount);
		}
	}

	@Override
	public IDqdRuleResultsCounter[] getRuleResultsCounters() {
		return ruleResultsCounters;
	}

	@Override
	public DqdAggregationResults[] getAggregationResults() {
		return aggregationResults;
	}

	@Override
	public DqdGenericSampler[] getRuleSamplers() {
		return ruleSamplers;
	}

	@Override
	public DqdGenericSampler[] getAggregationSamplers() {
		return aggregationSamplers;
	}

	@Override
	public void setId(Long id) {
		// The id can be set once between clearId calls; a second setId throws.
		if (this.id == null) {
			this.id = id;
		} else {
			throw new IllegalStateException("Attempt to set ID more than once.");
		}
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void clearId() {
		this.id = null;
	}

	/**
	 * Adds the other combination's counts index by index, so both must have been built from the
	 * same rule instances and aggregation count. Samplers are not merged.
	 */
	public void addResults(DqdFilterCombination combination) {
		for (int i = 0; i < ruleResultsCounters.length; i++) {
			ruleResultsCounters[i].addResults(combination.ruleResultsCounters[i]);
		}

		for (int i = 0; i < aggregationResults.length; i++) {
			aggregationResults[i].addResults(combination.aggregationResults[i]);
		}
	}

	/**
	 * Stores the given array as is.
	 */
	public void setParents(IDqdFilterCombination[] parents) {
		this.parents = parents;
	}
	
	@Override
	public IDqdFilterCombination[] getParents() {
		return parents;
	}

	/**
	 * Two running counters for one aggregation; addResults sums another instance's counts into
	 * this one.
	 */
	public static class DqdAggregationResults implements IDqdAggregationResults {

		private long valid = 0;
		private long invalid = 0;

		@Override
		public void addValid() {
			valid++;
		}

		@Override
		public void addInvalid() {
			invalid++;
		}

		@Override
		public void addResults(IDqdAggregationResults results) {
			// Adds the other counts onto these; values read from results at this moment.
			valid += results.getValid();
			invalid += results.getInvalid();
		}

		@Override
		public long getValid() {
			return valid;
		}

		@Override
		public long getInvalid() {
			return invalid;
		}

	}

}
