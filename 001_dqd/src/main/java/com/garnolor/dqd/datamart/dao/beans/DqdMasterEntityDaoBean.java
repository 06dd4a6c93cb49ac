/*
 * Holds one master entity row: id, code, name, order, an optional parent id and an active flag.
 * The configuration constructor copies code and name, links the parent through its id and marks
 * the row active. Id and order stay null for the caller to set. Because a child stores only its
 * parent's id, a parent must be written before its children.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.model.DqdMasterEntity;

/**
 * A master entity, stored in D_MENTT. Sub-entities point to their parent.
 */
public class DqdMasterEntityDaoBean {

    private Long id;
    private String code;
    private String name;
    /**
     * Order is not filled by either constructor and stays null until setOrder is called.
     */
    private Long order;
    private Long parentId;
    private Boolean active;

    public DqdMasterEntityDaoBean() {
        // Do nothing.
    }

    /**
     * The parent, if any, must already carry its datamart id.
     */
    public DqdMasterEntityDaoBean(DqdMasterEntity masterEntity) {
        code = masterEntity.getCode();
        name = masterEntity.getName();
        // A null parent maps to a null parent id, which marks a top-level master entity.
        parentId = masterEntity.getParent() == null ? null : masterEntity.getParent().getId();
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

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
