/*
 * Per-record Spark function that sorts the names of the bound rules into a valid list and an
 * invalid list by each rule's result, then stores both lists on the record as semicolon-separated
 * strings.
 */
package com.garnolor.dqd.spark.engine.process.tasks;

import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;

import java.util.Map;

/**
 * A function that marks a record as (in)valid according to rules.
 */
public class DqdRecordValidityFunction implements IRddFunction<IDqdProcRecord, IDqdProcRecord> {

	private static final long serialVersionUID = 2645977915695399830L;
	
	private final Map<String, DqdProcRecordFormat.RuleBinding> bindings;
	
	public DqdRecordValidityFunction(Map<String, DqdProcRecordFormat.RuleBinding> bindings) {
		this.bindings = bindings;
	}
	
	@Override
	public IDqdProcRecord call(IDqdProcRecord arg) throws Exception {		
		StringBuilder validRules = new StringBuilder();
		StringBuilder invalidRules = new StringBuilder();
		
		// A result of 0 counts as valid and any other value as invalid; every key gets a leading
		// ';', so for A=0, B=2 and C=0 the valid builder holds ";A;C", and names follow the map's
		// iteration order.
		for (Map.Entry<String, DqdProcRecordFormat.RuleBinding> me : bindings.entrySet()) {
			DqdProcRecordFormat.RuleBinding bind = me.getValue();
			(bind.getRuleResult(arg) == 0 ? validRules : invalidRules).append(';').append(me.getKey());
		}

		arg.setValidRules(getRulesResult(validRules));
		arg.setInvalidRules(getRulesResult(invalidRules));

		return arg;
	}

	private static String getRulesResult(StringBuilder sb){
		// Drops the leading separator (";A;C" becomes "A;C"), and returns null rather than an
		// empty string when no rule landed in this list.
		return sb.length() == 0 ? null : sb.substring(1);
	}
	
}
