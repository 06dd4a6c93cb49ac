/*
 * A record as it moves through processing. It holds column values by index, an integer result per
 * rule instance index, text lists of valid and invalid rules, explanations, aggregate results,
 * child record lists per property, and a score that can be replaced or increased.
 */
package com.garnolor.dqd.commons;

import java.util.List;

public interface IDqdProcRecord {
    public Object getValue(int col);

    public Object[] getValues();

    void setRuleResult(int ruleInstanceIndex, int result);

    int getRuleResult(int ruleInstanceIndex);

    int[] getRuleResults();

    public String getValidRules();

    public void setValidRules(String validRules);

    public String getInvalidRules();

    public void setInvalidRules(String invalidRules);

    public List<String> getExplanations();

    public void setExplanations(List<String> explanations);

    public void addExplanation(String explanation);

    /**
     * Aggregate results are Boolean objects rather than primitives, so null is available as a
     * third state besides true and false.
     */
    void setAggResult(int aggResInd, Boolean result);

    Boolean getAggResult(int aggResInd);

    Boolean[] getAggResults();

    public void setChildren(int property, List<IDqdProcRecord> children);

    public List<List<IDqdProcRecord>> getAllChildren();

    public List<IDqdProcRecord> getChildren(int property);

    public int getScore();

    public void setScore(int score);

    public void addScore(int score);
}
