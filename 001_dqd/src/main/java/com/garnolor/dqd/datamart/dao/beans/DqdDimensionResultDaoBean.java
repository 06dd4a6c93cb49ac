/*
 * Holds one result of a dimension: its own id, code, name, description, order and active flag, and
 * the id of the dimension it belongs to. The configuration constructor copies the text fields from
 * the result and links the row to the dimension through the dimension's id. It marks the row
 * active. Id and order stay null for the caller to set, and the no-arg constructor leaves every
 * field null.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.core.IDqdDimension;

/**
 * One result of a dimension, stored in D_DQ_RSLT.
 */
public class DqdDimensionResultDaoBean {

    private Long id;
    private String code;
    private String name;
    private Long dimensionId;
    private String description;
    /**
     * Order is not filled by either constructor, so it stays null until setOrder is called.
     */
    private Long order;
    private Boolean active;

    public DqdDimensionResultDaoBean() {
        // Do nothing.
    }

    /**
     * The dimension must already carry its datamart id.
     */
    public DqdDimensionResultDaoBean(IDqdDimension dimension, IDqdDimension.DqdDimensionResult result) {
        code = result.getCode();
        name = result.getName();
        // The link comes from the dimension passed in, not from the result object, so the two
        // arguments must belong together.
        dimensionId = dimension.getId();
        description = result.getDescription();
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

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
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
     * A bean from the no-arg constructor returns null here until setActive is called.
     */
    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
