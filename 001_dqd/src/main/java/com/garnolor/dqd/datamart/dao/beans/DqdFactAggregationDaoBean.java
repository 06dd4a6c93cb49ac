/*
 * Holds one row of aggregation facts: five IDs and two counts, all primitive longs. A bean built
 * with the implicit constructor reads 0 in every field until its setters are called.
 */
package com.garnolor.dqd.datamart.dao.beans;

public class DqdFactAggregationDaoBean {

    /**
     * Every field is a primitive long, so none can be null and a missing value shows as 0.
     */
    private long processingId;

    private long aggregationId;

    private long filterCombinationId;

    private long dimensionId;

    private long dimensionResultId;

    /**
     * resultCount and totalCount are stored independently. Nothing in this class relates one to
     * the other.
     */
    private long resultCount;

    private long totalCount;

    public long getProcessingId() {
        return processingId;
    }

    public void setProcessingId(long processingId) {
        this.processingId = processingId;
    }

    public long getAggregationId() {
        return aggregationId;
    }

    public void setAggregationId(long aggregationId) {
        this.aggregationId = aggregationId;
    }

    public long getFilterCombinationId() {
        return filterCombinationId;
    }

    public void setFilterCombinationId(long filterCombinationId) {
        this.filterCombinationId = filterCombinationId;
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
