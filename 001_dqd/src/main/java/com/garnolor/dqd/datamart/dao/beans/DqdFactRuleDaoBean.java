/*
 * Holds one row of rule facts: six IDs and two counts, all primitive longs. It carries the same
 * dimension, filter-combination and count fields as DqdFactAggregationDaoBean, with rule instance
 * and rule IDs in place of the aggregation ID.
 */
package com.garnolor.dqd.datamart.dao.beans;

public class DqdFactRuleDaoBean {

    /**
     * Every field is a primitive long, so none can be null and an unset value reads 0.
     */
    private long processingId;

    private long ruleInstanceId;

    private long ruleId;

    private long dimensionId;

    private long dimensionResultId;

    private long filterCombinationId;

    /**
     * resultCount and totalCount are stored independently. Nothing here checks how they relate.
     */
    private long resultCount;

    private long totalCount;

    public long getProcessingId() {
        return processingId;
    }

    public void setProcessingId(long processingId) {
        this.processingId = processingId;
    }

    public long getRuleInstanceId() {
        return ruleInstanceId;
    }

    public void setRuleInstanceId(long ruleInstanceId) {
        this.ruleInstanceId = ruleInstanceId;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getDimensionResultId() {
        return dimensionResultId;
    }

    public void setDimensionResultId(long dimensionResultId) {
        this.dimensionResultId = dimensionResultId;
    }

    public long getFilterCombinationId() {
        return filterCombinationId;
    }

    public void setFilterCombinationId(long filterCombinationId) {
        this.filterCombinationId = filterCombinationId;
    }

    public long getResultCount() {
        return resultCount;
    }

    public void setResultCount(long resultCount) {
        this.resultCount = resultCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

}
