/*
 * Carries one row linking a rule instance to an aggregation, with an order value, as a bean with a
 * no-argument constructor and getters and setters. The two-argument constructor copies only the
 * two ids from the given objects.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.rules.IDqdRule;

/**
 * Persist class for relation * - * between rule instances and aggregations.
 */
public class DqdRuleInstanceRelDaoBean {

    // column names
    private long ruleInstanceId;
    private long aggregationId;
    private int order;


    public DqdRuleInstanceRelDaoBean() {
    }

    /**
     * Order is not set here, so it stays 0 until setOrder is called; both arguments must be
     * non-null or the getId calls throw a NullPointerException.
     */
    public DqdRuleInstanceRelDaoBean(IDqdRule.IDqdRuleInstance ruleInstance, DqdAggregation aggregation) {
        ruleInstanceId = ruleInstance.getId();
        aggregationId = aggregation.getId();
    }

    public long getRuleInstanceId() {
        return ruleInstanceId;
    }

    public void setRuleInstanceId(long ruleInstanceId) {
        this.ruleInstanceId = ruleInstanceId;
    }

    public long getAggregationId() {
        return aggregationId;
    }

    public void setAggregationId(long aggregationId) {
        this.aggregationId = aggregationId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
