/*
 * Holds one rule row: id, code, name, two description texts, a rule type, the id of the rule's
 * dimension, an active flag and an implementation text. The configuration constructor copies the
 * texts from the rule and marks the row active. It links the rule to its dimension through the
 * dimension's id, stored as resultGroupId. Id and the two texts without a configuration source
 * stay null for the caller. The no-arg constructor leaves every field null.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.rules.IDqdRule;

/**
 * A rule, stored in D_DQ_CHCK. Removed rules are deactivated.
 */
public class DqdRuleDaoBean {

    private Long id;
    private String code;
    private String name;
    private String description;
    private String descriptionDetail;
    /**
     * Not filled by either constructor; it stays null unless setRuleType is called.
     */
    private String ruleType;
    /**
     * Holds the id of the rule's dimension, so the row points to the dimension row.
     */
    private Long resultGroupId;
    private Boolean active;
    /**
     * Not filled by either constructor; it stays null unless setRuleImplementation is called.
     */
    private String ruleImplementation;

    public DqdRuleDaoBean() {
        // Do nothing.
    }

    /**
     * The rule's dimension must already carry its datamart id. Rule type and implementation have
     * no source in the configuration.
     */
    public DqdRuleDaoBean(IDqdRule rule) {
        code = rule.getCode();
        name = rule.getName();
        description = rule.getDescription();
        // Both description fields are copied separately and either may be null.
        descriptionDetail = rule.getDescriptionDetail();
        // Dereferences the rule's dimension, so a rule without one fails here with a
        // NullPointerException.
        resultGroupId = rule.getDimension().getId();
        // New rows from the configuration start active.
        active = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getDescriptionDetail() {
        return descriptionDetail;
    }

    public void setDescriptionDetail(String descriptionDetail) {
        this.descriptionDetail = descriptionDetail;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public Long getResultGroupId() {
        return resultGroupId;
    }

    public void setResultGroupId(Long resultGroupId) {
        this.resultGroupId = resultGroupId;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getRuleImplementation() {
        return ruleImplementation;
    }

    public void setRuleImplementation(String ruleImplementation) {
        this.ruleImplementation = ruleImplementation;
    }
}
