package com.garnolor.dqd.commons.process;

import com.garnolor.dqd.commons.IDqdProcRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Default implementation of DQ processed record interface. Represents processed record, field data,
 * rule results child records.
 * 
 *
 */
public class DqdProcRecord implements IDqdProcRecord {

	private final Object[] data;
    private final List<List<IDqdProcRecord>> children;
    /**
     * Indexed by rule instance; the first constructor fills it with zeros.
     */
    private final int[] ruleResults;
    /**
     * new Boolean[n] starts every slot as null, meaning no aggregation result has been set yet.
     */
    private final Boolean[] aggResults;
    private String validRules;
    private String invalidRules;
    private List<String> explanations;
    private int score;
    
    /**
     * Creates a record with empty results sized by the given format.
     * 
     * @param format record format
     * @param data data object array (list of values)
     */
    public DqdProcRecord(DqdProcRecordFormat format, Object[] data) {
		this.data = data;
    	// Arrays are sized from the format, so setter indices must stay below these counts or an
    	// ArrayIndexOutOfBoundsException is thrown.
    	this.ruleResults = new int[format.getRuleInstanceCount()];
    	this.aggResults = new Boolean[format.getAggregationCount()];
    	// One empty, mutable list per relationship, so getChildren returns a list that callers can
    	// add to.
    	this.children = makeChildren(format.getRelationshipCount());
    	this.validRules = null;
    	this.invalidRules = null;
    	// A fresh list is needed because addExplanation appends to it in place.
    	this.explanations = new LinkedList<String>();
    	this.score = 0;
    }
    
    /**
     * Creates a record without rule lists, explanations and score.
     * 
     * @param data data object array (list of values)
     * @param ruleResults rule results
     * @param aggResults aggregator boolean results
     * @param children child records (list of lists)
     */
    public DqdProcRecord(Object[] data, int[] ruleResults, Boolean[] aggResults,
    		List<List<IDqdProcRecord>> children) {
		// Rule lists start as null and the score as 0; explanations get their own list so
		// addExplanation works.
		this(data, ruleResults, aggResults, children, null, null,
				new LinkedList<String>(), 0);
	}

    /**
     * Creates a record with all its members given.
     * 
	 * @param data data object array (list of values)
     * @param ruleResults rule results
     * @param aggResults aggregator boolean results
     * @param children child records (list of lists)
     * @param validRules valid rule list text
     * @param invalidRules invalid rule list text
     * @param explanations rule explanations
     * @param score score
     */
    public DqdProcRecord(Object[] data, int[] ruleResults, Boolean[] aggResults,
			List<List<IDqdProcRecord>> children, String validRules, String invalidRules,
			List<String> explanations, int score) {
		this.data = data;
    	// Arrays and lists are stored without copying, so the caller and this record share them.
    	// If explanations is null, addExplanation throws NullPointerException.
    	this.ruleResults = ruleResults;
    	this.aggResults = aggResults;
    	this.children = children;
    	this.validRules = validRules;
    	this.invalidRules = invalidRules;
    	this.explanations = explanations;
    	this.score = score;
	}

    /**
     * Creates a new empty instance with other data. Member data structures are not reused.
     * 
     * @param data data of the record
     * @return empty instance of data record
     */
	public DqdProcRecord newInstance(final Object[] data) {
		// Keeps only the sizes of the results and child slots. Rule lists, explanations and score
		// start over, as in the four-argument constructor.
		return new DqdProcRecord(data, new int[ruleResults.length], new Boolean[aggResults.length],
					makeChildren(children.size()));
	}

	private static List<List<IDqdProcRecord>> makeChildren(int n) {
		// An ArrayList supports the set call in setChildren; a children list passed to the full
		// constructor must support set too.
		List<List<IDqdProcRecord>> out = new ArrayList<>(n);
		for (int i=0; i<n; i++) {
			out.add(new ArrayList<IDqdProcRecord>());
		}
		return out;
	}

	@Override
	public Object getValue(int idx) {
		return data[idx];
	}

	@Override
	public Object[] getValues() {
		// This is the live array, not a copy, so writes to it change the record.
		return data;
	}
	
	@Override
	public void setRuleResult(int idx, int result) {
		ruleResults[idx] = result;
	}

	@Override
	public int getRuleResult(int idx) {
		return ruleResults[idx];
	}

	@Override
	public int[] getRuleResults() {
		return ruleResults;
	}
    
	@Override
	public String getValidRules() {
		return validRules;
	}

	@Override
	public void setValidRules(String validRules) {
		this.validRules = validRules;
	}

	@Override
	public String getInvalidRules() {
		return invalidRules;
	}

	@Override
	public void setInvalidRules(String invalidRules) {
		this.invalidRules = invalidRules;
	}

	@Override
	public void setAggResult(int idx, Boolean result) {
		aggResults[idx] = result;
	}

	@Override
	public Boolean getAggResult(int idx) {
		return aggResults[idx];
	}

	@Override
	public Boolean[] getAggResults() {
		return aggResults;
	}

	@Override
	public void setChildren(int idx, List<IDqdProcRecord> childRecords) {
		// A null here is allowed: getChildren then returns an empty list.
		children.set(idx, childRecords);
	}

	@Override
	public List<List<IDqdProcRecord>> getAllChildren() {
		return children;
	}

	@Override
	public List<IDqdProcRecord> getChildren(int idx) {
		List<IDqdProcRecord> l = children.get(idx);
		if (l == null) {
			// The empty list is immutable, so adding to it throws. A non-null slot returns the
			// live list instead.
			return Collections.emptyList();
		} else {
			return l;
		}
	}
	
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("DqdProcRecord\n");
    	sb.append("\t{");
    	// Prints only the data values, each followed by a comma, e.g. {a,b,}. Results and children
    	// are not shown.
    	for (Object entry : data) {
    		sb.append(entry).append(",");
    	}
    	sb.append("}");
		return sb.toString();
    }

	@Override
	public List<String> getExplanations() {
		return explanations;
	}

	@Override
	public void setExplanations(List<String> explanations) {
		this.explanations = explanations;
	}

	@Override
	public void addExplanation(String explanation) {
		explanations.add(explanation);
	}

	@Override
	public int getScore() {
		return score;
	}

	@Override
	public void setScore(int score) {
		this.score = score;
	}

	@Override
	public void addScore(int score) {
		// No bounds check is made; a total past Integer.MAX_VALUE wraps to a negative number.
		this.score += score;
	}
	
}
