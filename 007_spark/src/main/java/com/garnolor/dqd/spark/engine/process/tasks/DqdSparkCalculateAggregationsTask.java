/*
 * Adds a per-record step to the central entity's RDD that works out whether each record is valid
 * for one aggregation and writes that flag onto the record. The aggregation is compiled once into
 * a tree of DqdAggregationCalculator nodes, one per nested aggregation. A record is valid for a
 * node only when all of its child aggregations are valid and none of the node's main-dimension
 * rules return an invalid result. The constructor rejects entities that are not central, and run
 * swaps the mapped RDD into the entity's holder so later tasks see the extra step.
 */
package com.garnolor.dqd.spark.engine.process.tasks;

import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.spark.engine.process.DqdRddHolder;

import java.util.ArrayList;
import java.util.List;

/**
* Preprocessing task that calculates all so-called server-side aggregations.
*/
public class DqdSparkCalculateAggregationsTask implements IDqdProcessingTask<IDqdProcessing> {

	private final DqdModelEntity centralEntity;
	private final DqdProcRecordFormat recordFormat;
	private final DqdAggregation aggregation;
	
	public DqdSparkCalculateAggregationsTask(DqdModelEntity centralEntity, DqdProcRecordFormat recordFormat, DqdAggregation aggregation) throws DqdException {
		this.centralEntity = centralEntity;
		this.recordFormat = recordFormat;
		this.aggregation = aggregation;
		// Fails at construction time, before any RDD work, if the given entity is not the central
		// one.
		if (!this.centralEntity.isCentralEntity())
			throw new DqdException("Join must be done on central entity. Current entity: " + centralEntity.getName());
	}

	public String getName() {
		return "CalculateAggreggations";
	}

	@Override
	public void run(IDqdProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
		// The holder is cast to DqdRddHolder, so a holder of any other type makes this throw
		// ClassCastException.
		DqdRddHolder holder = (DqdRddHolder) holderProvider.getHolder(centralEntity);
		IRdd<IDqdProcRecord> rdd = holder.getRdd();
		// run aggregations
		rdd = rdd.map(new AggregationCalculatorMapper(aggregation, recordFormat));
		// map returns a new RDD, so the holder has to be updated or the aggregation step would be
		// lost.
		holder.setRdd(rdd);
	}
	
	/**
	 * Serializable wrapper that applies the compiled calculator tree to each record and returns
	 * the same record.
	 */
	private static class AggregationCalculatorMapper implements IRddFunction<IDqdProcRecord, IDqdProcRecord> {
		private static final long serialVersionUID = 3350645173179062483L;
		private final DqdAggregationCalculator aggCalculator;
		
		public AggregationCalculatorMapper(DqdAggregation aggregation, DqdProcRecordFormat recordFormat) {
			aggCalculator = new DqdAggregationCalculator(aggregation, recordFormat);
		}
		
		@Override
		public IDqdProcRecord call(IDqdProcRecord record) throws Exception {
			aggCalculator.calculate(record);
			return record;
		}		
	}
	
	private static class DqdAggregationCalculator {
		private final DqdProcRecordFormat.RuleBinding[] ruleBindings;
		private final IDqdRuleResultConvertor[] ruleConvertors;
		private final DqdAggregationCalculator[] aggCalculators;
		private final DqdProcRecordFormat.AggregationBinding aggBinding;
		
		public DqdAggregationCalculator(DqdAggregation aggregation, DqdProcRecordFormat format) {
			// Child calculators are built recursively, so the tree has the same shape and depth as
			// the configured aggregation nesting.
			aggCalculators = new DqdAggregationCalculator[aggregation.getAggregations().size()];
			int idx = 0;
			for (DqdAggregation agg : aggregation.getAggregations())
				aggCalculators[idx++] = new DqdAggregationCalculator(agg, format);
			List<DqdProcRecordFormat.RuleBinding> rbList = new ArrayList<>();
			List<IDqdRuleResultConvertor> rcList = new ArrayList<>();
			for (IDqdRule.IDqdRuleInstance ruleInstance : aggregation.getRuleInstances()) {
				// Only rule instances whose dimension is the main dimension take part; all others
				// are skipped, and ruleBindings and ruleConvertors stay index-aligned.
				if (ruleInstance.getRule().getDimension().isMainDimension()) {
					rbList.add(format.createRuleBinding(ruleInstance));
					rcList.add(format.getResultConvertor(ruleInstance));
				}
			}
			ruleBindings = rbList.toArray(new DqdProcRecordFormat.RuleBinding[rbList.size()]);
			ruleConvertors = rcList.toArray(new IDqdRuleResultConvertor[rcList.size()]);
			aggBinding = format.createAggregationBinding(aggregation);
		}
		
		public boolean calculate(IDqdProcRecord record) {
			boolean valid = true;
			// Each child is calculated even after an earlier child fails, because calculate is
			// called before the && and every child must write its own result onto the record.
			for (DqdAggregationCalculator aggCalculator : aggCalculators) {
				boolean b = aggCalculator.calculate(record);
				valid = valid && b;
			}
			// Rules are checked only when all children passed, and the first invalid rule ends the
			// scan; for example, children true and false give false with no rule checks.
			if (valid) {
				for (int i = 0; i < ruleBindings.length; i++) {
					int result = ruleBindings[i].getRuleResult(record);
					if (ruleConvertors[i].isInvalid(result))
					{
						valid = false;
						break;
					}
				}					
			}
			// The flag is written for every node in the tree, including nodes found invalid.
			aggBinding.setAggResult(record, valid);
			return valid;
		}
	}
}
