/*
 * Replaces the parent's run so the record RDD argument is not read; the result is an
 * AdaptedNoFilterCombinationMap built from a null FilterCombination plus the inherited aggCount
 * and ruleInstances fields.
 */
package com.garnolor.dqd.spark.engine.process.tasks.filters;

import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.internal.engine.process.IDqdFilterCombinationMap;

public class NoFilterCombinationRunner2 extends NoFilterCombinationRunner {

	public NoFilterCombinationRunner2(DqdProcRecordFormat recordFormat) {
		super(recordFormat);
	}

	@Override
	public IDqdFilterCombinationMap run(IRdd<IDqdProcRecord> centralEntityRDD) {
		FilterCombination finalFilterCombination = null;
		
		return new AdaptedNoFilterCombinationMap(finalFilterCombination, aggCount, ruleInstances);
	}
	
}
