/*
 * Holds one invalidity reason of a rule: its id, the ids of the rule and of an optional dimension
 * result, plus code, name, description, order and active flag. The configuration constructor takes
 * the rule id from the rule and the dimension result id from the reason's own dimension result. It
 * copies the texts and marks the row active. Id and order stay null for the caller to set, and the
 * no-arg constructor leaves every field null.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.config.rules.IDqdRule;

/**
 * An invalidity reason of a rule, stored in D_DQ_CHCK_EXPL together with the dimension result it
 * belongs to.
 */
public class DqdInvalidityReasonDaoBean {

    private Long id;
    private Long ruleId;
    private Long dimensionResultId;
    private String code;
    private String name;
    private String description;
    /**
     * Order is not filled by either constructor and stays null until setOrder is called.
     */
    private Long order;
    private Boolean active;

    public DqdInvalidityReasonDaoBean() {
        // Do nothing.
    }

    /**
     * The rule and the reason's dimension result must already carry their datamart ids.
     */
    public DqdInvalidityReasonDaoBean(IDqdRule rule, DqdInvalidityReason reason) {
        // The rule id is read as is; a rule that has not yet been written gives a null id here.
        ruleId = rule.getId();
        // A reason without a dimension result gets a null dimension result id instead of failing.
        dimensionResultId = reason.getDimensionResult() == null ? null : reason.getDimensionResult().getId();
        code = reason.getCode();
        name = reason.getName();
        description = reason.getDescription();
        // New rows from the configuration start active.
        active = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getDimensionResultId() {
        return dimensionResultId;
    }

    public void setDimensionResultId(Long dimensionResultId) {
        this.dimensionResultId = dimensionResultId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    /**
     * Returns null for a bean from the no-arg constructor until setActive is called.
     */
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
