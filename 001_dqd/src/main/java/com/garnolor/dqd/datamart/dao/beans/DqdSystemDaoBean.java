package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.core.IDqdConfiguration;

/**
 * A source system of the configuration, stored in BM_SSYSTEM.
 */
public class DqdSystemDaoBean {

    private Long id;
    private String code;
    private String name;
    private String description;

    public DqdSystemDaoBean() {
        // Do nothing.
    }

    /**
     * The id stays null; it is set once the row is written.
     */
    public DqdSystemDaoBean(IDqdConfiguration.IDqdSystem system) {
        code = system.getCode();
        name = system.getName();
        description = system.getDescription();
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
}
