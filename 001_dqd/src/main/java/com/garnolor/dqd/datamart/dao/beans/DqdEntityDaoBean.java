package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;

/**
 * An entity of a source model, stored in BM_TBL. Entities are matched by name; the central
 * entity has no parent.
 */
public class DqdEntityDaoBean {

    private Long id;
    private String name;
    private Long modelId;
    private Long parentId;

    public DqdEntityDaoBean() {
        // Do nothing.
    }

    /**
     * The parent entity, if any, must already carry its datamart id.
     */
    public DqdEntityDaoBean(IDqdConfiguration.IDqdSourceModel model, DqdModelEntity entity) {
        name = entity.getName();
        modelId = model.getId();
        parentId = entity.getParentEntity() == null ? null : entity.getParentEntity().getId();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
