package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.core.IDqdDimension;

/**
 * A dimension of rule results, stored in D_DQ_RSLT_GRP. Built from the configuration it is
 * active; removed dimensions are deactivated.
 */
public class DqdDimensionDaoBean {

    private Long id;
    private String code;
    private String name;
    private String type;
    private String description;
    private Long order;
    private Boolean active;

    public DqdDimensionDaoBean() {
        // Do nothing.
    }

    /**
     * Order and id are set by the writer; the type has no source in the configuration.
     */
    public DqdDimensionDaoBean(IDqdDimension dimension) {
        code = dimension.getCode();
        name = dimension.getName();
        description = dimension.getDescription();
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
