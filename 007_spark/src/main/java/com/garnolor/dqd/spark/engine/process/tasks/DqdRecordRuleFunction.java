/*
 * Spark partition function that runs a fixed set of record-rule runtimes over every record in a
 * partition, leaving each record's results on the record itself.
 */
package com.garnolor.dqd.spark.engine.process.tasks;

import com.garnolor.dqc.tasks.common.spark.FunctionIterator;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.eval.rules.IDqdRecordRuleRuntime;

import java.util.Iterator;

/**
 * A runtime for record-based rules to be run on all records in a certain RDD.
 */
public class DqdRecordRuleFunction implements IRddFunction<Iterator<IDqdProcRecord>, Iterator<IDqdProcRecord>> {

	private static final long serialVersionUID = 2645977915695399830L;
	
	private final IDqdRecordRuleRuntime[] runtimes;
	
	/** Basic ctor. */
	public DqdRecordRuleFunction(IDqdRecordRuleRuntime... runtimes) {
		this.runtimes = runtimes;
	}
	
	@Override
	public Iterator<IDqdProcRecord> call(Iterator<IDqdProcRecord> arg) throws Exception {
		// The partition iterator is wrapped in FunctionIterator, which applies map to the records
		// it yields.
		return new FunctionIterator(arg, this::map);
	}
	
	/**
	 * Runtimes run in array order on the same record instance, which is then returned; with an
	 * empty array, records pass through unchanged.
	 */
	protected IDqdProcRecord map(IDqdProcRecord r) {
		for (IDqdRecordRuleRuntime rr : runtimes)
			rr.evaluate(r);
		return r;
	}
	
}
