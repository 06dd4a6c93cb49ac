/*
 * Plain holder for one application alert's fields, with no logic beyond getters and setters. The
 * IDs are boxed Longs that can stay null, while value and emailNotify are primitives that start at
 * 0.0f and false on a new bean.
 */
package com.garnolor.dqd.datamart.dao.beans;

public class DqdAppAlertDaoBean {

    /**
     * Boxed, so a bean not yet given an ID reads null rather than 0.
     */
    private Long id;
    private String userId;
    private String name;
    private String message;
    private String severity;
    /**
     * The tresholdType spelling is also in the getter and setter names, so changing it changes the
     * bean property name seen by reflection-based code.
     */
    private String tresholdType;
    private String numberType;
    /**
     * Stored as a single-precision float, so it holds about seven significant decimal digits.
     */
    private float value;
    private String comparisonOperator;
    /**
     * The rule instance, aggregation, master entity and filter IDs are all boxed, so any of them
     * can be left null on a bean.
     */
    private Long ruleInstanceId;
    private Long aggregationId;
    private Long masterEntityId;
    private Long filterId;
    /**
     * Primitive flag, false unless setEmailNotify(true) is called.
     */
    private boolean emailNotify;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getTresholdType() {
        return tresholdType;
    }

    public void setTresholdType(String tresholdType) {
        this.tresholdType = tresholdType;
    }

    public String getNumberType() {
        return numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getComparisonOperator() {
        return comparisonOperator;
    }

    public void setComparisonOperator(String comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    public Long getRuleInstanceId() {
        return ruleInstanceId;
    }

    public void setRuleInstanceId(Long ruleInstanceId) {
        this.ruleInstanceId = ruleInstanceId;
    }

    public Long getAggregationId() {
        return aggregationId;
    }

    public void setAggregationId(Long aggregationId) {
        this.aggregationId = aggregationId;
    }

    public Long getMasterEntityId() {
        return masterEntityId;
    }

    public void setMasterEntityId(Long masterEntityId) {
        this.masterEntityId = masterEntityId;
    }

    public Long getFilterId() {
        return filterId;
    }

    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }

    public boolean isEmailNotify() {
        return emailNotify;
    }

    public void setEmailNotify(boolean emailNotify) {
        this.emailNotify = emailNotify;
    }
}
