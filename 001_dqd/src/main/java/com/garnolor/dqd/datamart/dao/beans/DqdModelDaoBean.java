/*
 * Holds one source model row: id, the owning system's id, code, name and description. The
 * configuration constructor copies the texts from the model and takes the system id from the
 * model's system, leaving the id null for the caller. The no-arg constructor leaves every field
 * null, to be filled through the setters.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.core.IDqdConfiguration;

/**
 * A source model of a system, stored in BM_MODEL.
 */
public class DqdModelDaoBean {

    private Long id;
    private Long systemId;
    private String code;
    private String name;
    private String description;

    public DqdModelDaoBean() {
        // Do nothing.
    }

    /**
     * The model's system must already carry its datamart id.
     */
    public DqdModelDaoBean(IDqdConfiguration.IDqdSourceModel model) {
        // Dereferences the model's system, so a model without a system fails here with a
        // NullPointerException.
        systemId = model.getSystem().getId();
        code = model.getCode();
        name = model.getName();
        // The description is copied as given and may be null.
        description = model.getDescription();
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
}
