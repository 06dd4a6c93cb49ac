package com.garnolor.dqd.datamart.dao.beans;

/**
 * An application configuration document stored under its name.
 */
public class DqdAppConfigDaoBean {

    private String name;
    private String xmlData;

    public DqdAppConfigDaoBean() {
        // Do nothing.
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getXmlData() {
        return xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }
}
