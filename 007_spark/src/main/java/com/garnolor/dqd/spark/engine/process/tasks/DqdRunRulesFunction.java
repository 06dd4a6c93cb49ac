/*
 * Per-record Spark function that evaluates every rule in one rules bundle against a record and
 * returns that same record.
 */
package com.garnolor.dqd.spark.engine.process.tasks;

import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.eval.rules.DqdRecordRulesBundle;

/**
 * A function that runs all rules provided by a rules bundle.
 */
public class DqdRunRulesFunction implements IRddFunction<IDqdProcRecord, IDqdProcRecord> {

	private static final long serialVersionUID = 2645977915695399830L;
	
	private final DqdRecordRulesBundle rulesBundle;
	
	/** Basic ctor. */
	public DqdRunRulesFunction(DqdRecordRulesBundle rulesBundle) {
		this.rulesBundle = rulesBundle;
	}

	@Override
	public IDqdProcRecord call(IDqdProcRecord arg) throws Exception {
		// Evaluation works on the record in place, so the returned object is the input argument.
		rulesBundle.evaluate(arg);
		return arg;
	}
	
}
