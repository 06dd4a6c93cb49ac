package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdModelEntity;

/**
 * A column of an entity, stored in BM_ATT. The code is the column name, by which stored
 * attributes are matched.
 */
public class DqdAttributeDaoBean {

    private Long id;
    private Long entityId;
    private String code;
    private String name;
    private String type;

    public DqdAttributeDaoBean() {
        // Do nothing.
    }

    /**
     * The name is the column label and the type the name of its data type.
     */
    public DqdAttributeDaoBean(DqdModelEntity entity, DqdEntityColumn column) {
        entityId = entity.getId();
        code = column.getName();
        name = column.getLabel();
        type = column.getType() == null ? null : column.getType().toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
