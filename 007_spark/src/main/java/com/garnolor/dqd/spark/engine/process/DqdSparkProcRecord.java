/*
 * Mutable processing record. It holds column values, child records per relationship, an int result
 * per rule, a boolean result per aggregation, valid and invalid rule strings, an explanation list
 * and a score. The public constructor sizes the arrays from its counts, and the index-based
 * accessors rely on Java array bounds. The package-private constructor leaves everything unset
 * except the score.
 */
package com.garnolor.dqd.spark.engine.process;

import com.garnolor.dqd.commons.IDqdProcRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DqdSparkProcRecord implements IDqdProcRecord {

    /**
     * These fields are package-private, so same-package code can read and fill them directly.
     */
    Object[] data;
    IDqdProcRecord[][] children;
    int[] ruleResults;
    boolean[] aggResults;
    private String validRules;
    private String invalidRules;
    private List<String> explanations;
    private int score = 0;

    public DqdSparkProcRecord(Object[] data, int relationships, int rules, int aggregations) {
        this.data = data;
        // With zero relationships, children stays null and getAllChildren returns an empty list.
        this.children = relationships > 0 ? new IDqdProcRecord[relationships][] : null;
        this.ruleResults = new int[rules];
        this.aggResults = new boolean[aggregations];
        this.explanations = new LinkedList<>();
    }

    /**
     * Leaves data, children, the result arrays and explanations null, so code in this package must
     * set them before the accessors use them.
     */
    DqdSparkProcRecord() {
    }

    public Object getValue(int idx) {
        return data[idx];
    }

    @Override
    public Object[] getValues() {
        return data;
    }

    public void setRuleResult(int idx, int result) {
        ruleResults[idx] = result;
    }

    public int getRuleResult(int idx) {
        return ruleResults[idx];
    }

    @Override
    public int[] getRuleResults() {
        return ruleResults;
    }

    public String getValidRules() {
        return validRules;
    }

    @Override
    public void setValidRules(String validRules) {
        this.validRules = validRules;
    }

    public String getInvalidRules() {
        return invalidRules;
    }

    @Override
    public void setInvalidRules(String invalidRules) {
        this.invalidRules = invalidRules;
    }

    public void setAggResult(int idx, Boolean result) {
        // Auto-unboxing means a null Boolean throws NullPointerException.
        aggResults[idx] = result;
    }

    @Override
    public Boolean getAggResult(int idx) {
        return aggResults[idx];
    }

    @Override
    public Boolean[] getAggResults() {
        // Builds a new boxed copy on each call, so changes to the returned array do not reach the
        // record; for example {true, false} becomes [TRUE, FALSE].
        Boolean[] wrapped = new Boolean[aggResults.length];
        for (int i = 0; i < aggResults.length; i++) {
            wrapped[i] = aggResults[i];
        }
        return wrapped;
    }

    public void setChildren(int idx, List<IDqdProcRecord> childRecords) {
        // Copies the list into a new array, so later changes to childRecords are not seen.
        this.children[idx] = childRecords.toArray(new IDqdProcRecord[childRecords.size()]);
    }

    public List<List<IDqdProcRecord>> getAllChildren() {
        if (this.children == null) {
            return Collections.emptyList();
        }
        List<List<IDqdProcRecord>> retList = new ArrayList<List<IDqdProcRecord>>(this.children.length);
        for (IDqdProcRecord[] procs : this.children) {
            // A relationship slot never set yields an empty list. Arrays.asList is backed by the
            // stored array, so calling set on the returned list writes into the record.
            retList.add(procs == null ? Collections.<IDqdProcRecord>emptyList() : Arrays.asList(procs));
        }
        return retList;
    }

    public List<IDqdProcRecord> getChildren(int idx) {
        IDqdProcRecord[] childRecords = children[idx];
        if (childRecords == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(childRecords);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DqdProcRecord\n");

        sb.append("\t{");
        // For data {1, "a"} the result is "DqdProcRecord\n\t{1,a,}", trailing comma included.
        for (Object entry : data) {
            sb.append(entry);
            sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }


    public List<String> getExplanations() {
        return this.explanations;
    }

    /**
     * The list is stored by reference, and addExplanation appends to whatever list was set last.
     */
    public void setExplanations(List<String> explanations) {
        this.explanations = explanations;
    }

    public void addExplanation(String explanation) {
        this.explanations.add(explanation);
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void addScore(int score) {
        // Adds to the running total, which starts at 0.
        this.score += score;
    }
}
