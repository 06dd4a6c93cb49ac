/*
 * Groups records by the value of one filter column, so that each distinct value gets its own
 * FilterCombination of rule result counters. The factory derives the per-rule counter factories,
 * the aggregation count and the column binding once from the record format.
 * GenericFilterCombinationRunner obtains managers from it through newInstance and passes records
 * to getForRecord, which creates a combination the first time a value is seen. Each manager
 * reports a key size of one and lists no combinations through getAllWithParents.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SingleFilterCombinationRunner implements FilterCombinationsRunner {
	
	/**
	 * The generic runner drives the computation over the RDD; this class supplies only the factory
	 * that decides how records are grouped into combinations.
	 */
	private final GenericFilterCombinationRunner genFilterCombRunner;

	public SingleFilterCombinationRunner(String filterColumn, DqdProcRecordFormat recordFormat) {
		this.genFilterCombRunner = new GenericFilterCombinationRunner(new SingleFilterCombinationManagerFactory(filterColumn, recordFormat)) ;
	}
	
	@Override
	public IDqdFilterCombinationMap run(IRdd<IDqdProcRecord> centralEntityRDD) {
		genFilterCombRunner.runComputation(centralEntityRDD);
		
		// TODO - do we really need this ? Do we really need aggregate records and calculate CT for single filter combination 
		throw new UnsupportedOperationException("TODO finish or trash " + SingleFilterCombinationRunner.class.getSimpleName());
	}
	
	private static class SingleFilterCombinationManagerFactory implements FilterCombinationManagerFactory {

		/**
		 * Holds one counter factory per rule instance, in the same order as getRuleInstanceList(),
		 * so index i always refers to the same rule in every combination built from this array.
		 */
		private final IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories;
		private final DqdProcRecordFormat.ColumnBinding binding;
		private final int aggregationCount;

		public SingleFilterCombinationManagerFactory(String filterColumn, DqdProcRecordFormat recordFormat) {

			IDqdRule.IDqdRuleInstance[] ruleInstances = recordFormat.getRuleInstanceList();
			this.ruleInstancesResultsCounterFactories = new IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[ruleInstances.length];
			for (int i = 0; i < ruleInstances.length; i++) {
				ruleInstancesResultsCounterFactories[i] = FilterCombinationManagerFactory.createResultsCounterFactory(ruleInstances[i]);
			}
			this.aggregationCount = recordFormat.getAggregationCount();
			this.binding = recordFormat.createColumnBinding(filterColumn);
		}

		@Override
		public FilterCombinationManager newInstance() {
			// Each call returns a new manager with its own empty map, while the counter factories,
			// aggregation count and binding are shared by reference among all managers.
			return new SingleFilterCombinationManager(ruleInstancesResultsCounterFactories, aggregationCount, binding);
		}
	}
	
	
	private static class SingleFilterCombinationManager implements FilterCombinationManager {

		private final DqdProcRecordFormat.ColumnBinding binding;
		IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories;
		private final int aggregationCount;
		/**
		 * Keyed by the raw column value, so grouping follows that value's equals and hashCode; a
		 * null value, if the binding yields one, is a valid HashMap key and collects its own
		 * group.
		 */
		private final Map<Object, FilterCombination> filterCombinations = new HashMap<>();

		public SingleFilterCombinationManager(IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory[] ruleInstancesResultsCounterFactories,
				int aggregationCount, DqdProcRecordFormat.ColumnBinding binding) {
			this.ruleInstancesResultsCounterFactories = ruleInstancesResultsCounterFactories;
			this.aggregationCount = aggregationCount;
			this.binding = binding;
		}

		@Override
		public int keySize() {
			return 1;
		}

		@Override
		public FilterCombination getForRecord(IDqdProcRecord record) {
			// Example: column values "A", "B", "A" create a combination for A, then one for B,
			// then return A's again, leaving two entries in the map.
			Object key = binding.getValue(record);
			FilterCombination fc = filterCombinations.get(key);
			
			if (fc == null) {
				fc = new FilterCombination(ruleInstancesResultsCounterFactories, aggregationCount);
				filterCombinations.put(key, fc);
			}
			
			return fc;
		}

		@Override
		public Iterator<IPair<Object, FilterCombination>> getAllWithParents() {
			return Collections.emptyIterator();
		}

	}

}
