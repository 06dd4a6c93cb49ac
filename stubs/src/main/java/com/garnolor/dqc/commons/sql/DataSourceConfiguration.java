// Stand-in for the host platform: the JDBC settings of one data source.
package com.garnolor.dqc.commons.sql;

public class DataSourceConfiguration {

    private final String driverClass;
    private final String driverName;
    private final String url;
    private final String user;
    private final String password;

    public DataSourceConfiguration(String driverClass, String driverName, String url, String user, String password) {
        this.driverClass = driverClass;
        this.driverName = driverName;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
