/*
 * Holds one stored configuration: ID, name, description, state, deploy and archive timestamps, and
 * the configuration serialized as XML. The configuration-based constructor fills only part of it
 * and marks it as freshly deployed.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.datamart.dao.DqdConfigDao.DqdConfigurationState;

import java.util.Date;

/**
 * Bean representing the configuration in a database. Contains both general and detailed info.
 */
public class DqdConfigDaoBean {

    /**
     * The ID is boxed and can stay null, as on a bean made with the empty constructor.
     */
    private Long id;
    private String name;
    private String description;
    private DqdConfigurationState state;
    private Date deployed;
    private Date archived;
    private String xmlData;

    public DqdConfigDaoBean() {
        // do nothing
    }

    /**
     * Sets the state to ACTIVE and takes the ID and XML from the configuration. Name, description
     * and archived stay null until set.
     */
    public DqdConfigDaoBean(DqdConfiguration configuration) throws DqdException {
        id = configuration.getId();
        state = DqdConfigurationState.ACTIVE;
        // Captures the time the bean is built, not the time any database write happens.
        deployed = new Date();
        // getAsXml can throw DqdException, which leaves this constructor unfinished. Callers must
        // handle it.
        xmlData = configuration.getAsXml();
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DqdConfigurationState getState() {
        return state;
    }

    public void setState(DqdConfigurationState state) {
        this.state = state;
    }

    public Date getDeployed() {
        return deployed;
    }

    public void setDeployed(Date deployed) {
        this.deployed = deployed;
    }

    public Date getArchived() {
        return archived;
    }

    public void setArchived(Date archived) {
        this.archived = archived;
    }

    public String getXmlData() {
        return xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }

}
