/*
 * Holds one row of invalidity-reason facts: four IDs and a count, all primitive longs. A new bean
 * reads 0 in every field until its setters are called.
 */
package com.garnolor.dqd.datamart.dao.beans;

public class DqdFactInvalidityReasonDaoBean {

    private long processingId;

    private long ruleInstanceId;

    private long invalidityReasonId;

    private long filterCombinationId;

    /**
     * Primitive long, so an unset count reads 0 rather than null.
     */
    private long count;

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

    public long getInvalidityReasonId() {
        return invalidityReasonId;
    }

    public void setInvalidityReasonId(long invalidityReasonId) {
        this.invalidityReasonId = invalidityReasonId;
    }

    public long getFilterCombinationId() {
        return filterCombinationId;
    }

    public void setFilterCombinationId(long filterCombinationId) {
        this.filterCombinationId = filterCombinationId;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

}
