/*
 * Holds one aggregation row of a model: its id, the ids of the owning system, the model and an
 * optional parent aggregation, plus code, name, order and an active flag. The no-arg constructor
 * leaves every field null, to be filled through the setters. The configuration constructor copies
 * code and name from the aggregation and takes the ids from the model, from the model's system and
 * from the parent. Those objects must therefore have been written first. Id and order stay null
 * for the caller to set.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdAggregation;

/**
 * An aggregation of a model, stored in D_DQ_AGRG. The top aggregation has no parent.
 */
public class DqdAggregationDaoBean {

    private Long id;
    private Long systemId;
    private Long parentId;
    private Long modelId;
    private String code;
    private String name;
    private Integer order;
    private Boolean active;

    public DqdAggregationDaoBean() {
        // Do nothing.
    }

    /**
     * The parent aggregation, if any, must already carry its datamart id.
     */
    public DqdAggregationDaoBean(IDqdConfiguration.IDqdSourceModel model, DqdAggregation aggregation) {
        // Dereferences the model's system, so a model without a system fails here with a
        // NullPointerException.
        systemId = model.getSystem().getId();
        // A missing parent maps to a null parent id, which marks the top aggregation.
        parentId = aggregation.getParent() == null ? null : aggregation.getParent().getId();
        modelId = model.getId();
        code = aggregation.getCode();
        name = aggregation.getName();
        // Neither id nor order is set here; both stay null until the setters are called.
        active = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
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

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Returns a Boolean, so a bean built with the no-arg constructor reads null here until
     * setActive is called.
     */
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
