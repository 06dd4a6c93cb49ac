/*
 * Holds one rule instance row: its id, the ids of model, entity, system and rule, code, name, the
 * ids of a single attribute and of an attribute collection, order and an active flag. The
 * configuration constructor copies code and name from the instance and marks the row active. It
 * collects the ids from the model, from the model's system, from the entity and from the
 * instance's rule. The attribute ids, order and id stay null for the caller, and the no-arg
 * constructor leaves every field null.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;

/**
 * A rule instance on an entity of a model, stored in D_DQ_CHCK_INSTC. The attribute or attribute
 * collection id is set from the column mapping.
 */
public class DqdRuleInstanceDaoBean {

    private Long id;
    private Long modelId;
    private Long entityId;
    private Long systemId;
    private Long ruleId;
    private String code;
    private String name;
    /**
     * Left null by the constructor; it is filled through setAttributeId.
     */
    private Long attributeId;
    /**
     * Left null by the constructor as well; setAttributeColId fills it.
     */
    private Long attributeColId;
    /**
     * Order is not filled by either constructor and stays null until setOrder is called.
     */
    private Long order;
    private Boolean active;

    public DqdRuleInstanceDaoBean() {
        // Do nothing.
    }

    /**
     * Model, entity, system and rule must already carry their datamart ids.
     */
    public DqdRuleInstanceDaoBean(IDqdConfiguration.IDqdSourceModel model, DqdModelEntity entity, IDqdRule.IDqdRuleInstance ruleInstance) {
        // The model and entity ids are read as is. Nothing here checks that the entity belongs to
        // the model.
        modelId = model.getId();
        entityId = entity.getId();
        // The system id comes from the model's system rather than from the entity, so a model
        // without a system fails here.
        systemId = model.getSystem().getId();
        // The rule is reached through the instance, so an instance without a rule fails here with
        // a NullPointerException.
        ruleId = ruleInstance.getRule().getId();
        code = ruleInstance.getCode();
        name = ruleInstance.getName();
        // New rows from the configuration start active.
        active = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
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

    public Long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Long attributeId) {
        this.attributeId = attributeId;
    }

    public Long getAttributeColId() {
        return attributeColId;
    }

    public void setAttributeColId(Long attributeColId) {
        this.attributeColId = attributeColId;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
