/*
 * Plain mutable holder for the settings needed to open a JDBC connection to a datamart. Each
 * getter returns its field exactly as last set, with no defaults, checks or conversion, so every
 * field reads null until its setter runs.
 */
package com.garnolor.dqd.client.model;

/**
 * Connection to a datamart database and the prefix of its tables; the password is encrypted.
 */
public class DqdDatamartDefinitionDTO {

    private String jdbcUrl;
    private String jdbcDriver;
    private String userName;
    /**
     * Stored and returned exactly as given; no encryption or decryption happens in this class.
     */
    private String password;
    private String datamartPrefix;

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatamartPrefix() {
        return datamartPrefix;
    }

    public void setDatamartPrefix(String datamartPrefix) {
        this.datamartPrefix = datamartPrefix;
    }
}
