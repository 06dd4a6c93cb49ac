/*
 * Applies the inherited rule-result processing to every record of the entity's RDD, and replaces
 * the RDD in the entity's holder with the mapped one.
 */
package com.garnolor.dqd.spark.engine.process.tasks;

import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.eval.process.tasks.DqdRuleResultsTask;
import com.garnolor.dqd.spark.engine.process.DqdRddHolder;

import java.util.AbstractMap;
import java.util.Collection;

public class DqdSparkRuleResultsTask extends DqdRuleResultsTask {

    public DqdSparkRuleResultsTask(DqdModelEntity entity, DqdProcRecordFormat format) {
        super(entity, format);
    }

	@Override
	public void run(IDqdProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter)
			throws DqdException {
        DqdRddHolder holder = (DqdRddHolder)holderProvider.getHolder(this.entity);
        // Only the RDD transformation is set up here; processing and progressReporter are not
        // used.
        holder.setRdd(holder.getRdd().map(new MapFunction(this.bindings)));
	}
	
	/**
	 * Static nested, so it holds only the bindings collection and not the enclosing task; each
	 * record is passed through the static processRecord with those bindings.
	 */
	private static class MapFunction implements IRddFunction<IDqdProcRecord, IDqdProcRecord> {

		private final Collection<AbstractMap.SimpleEntry<String, DqdProcRecordFormat.RuleBinding>> bindings;
		public MapFunction(Collection<AbstractMap.SimpleEntry<String, DqdProcRecordFormat.RuleBinding>> bindings) {
			this.bindings = bindings;
		}
		
        @Override
        public IDqdProcRecord call(IDqdProcRecord rec) throws Exception {
            return DqdSparkRuleResultsTask.processRecord(this.bindings, rec);
        }
		
	}
}
