/*
 * Bean for one attribute collection row with id, code and name. It is either filled through the
 * setters or built from a rule instance mapping.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.rules.DqdRuleInstanceMapping;

/**
 * A collection of attributes that a rule instance is mapped to, stored in BM_ATT_COL.
 */
public class DqdAttributeColDaoBean {

    private Long id;
    private String code;
    private String name;

    public DqdAttributeColDaoBean() {
        // Do nothing.
    }

    /**
     * Copies only the mapping's collection code and name; the id stays null until set.
     */
    public DqdAttributeColDaoBean(DqdRuleInstanceMapping mapping) {
        code = mapping.getCollectionCode();
        name = mapping.getCollectionName();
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
}
