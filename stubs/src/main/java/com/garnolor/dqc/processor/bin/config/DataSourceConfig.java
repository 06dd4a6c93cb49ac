// Stand-in for the host platform: a data source of the runtime configuration (name, JDBC driver
// class, URL, user, password).
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.PooledDatabaseSupport;

import java.util.Objects;

public class DataSourceConfig {

    private String name;
    private String driverClass;
    private String url;
    private String user;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public DataSourceConfiguration toDataSourceConfiguration() {
        return new DataSourceConfiguration(driverClass, null, url, user, password);
    }

    public void registerDataSource(PooledDatabaseSupport dbSupport) {
        DataSourceConfiguration dsc = toDataSourceConfiguration();
        dbSupport.addDataSource(name, DataSourceImpl.create(dsc, dbSupport.getDriverRegistry().getDriverForDataSourceConfig(dsc)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataSourceConfig)) {
            return false;
        }
        DataSourceConfig d = (DataSourceConfig) o;
        return Objects.equals(name, d.name) && Objects.equals(driverClass, d.driverClass) && Objects.equals(url, d.url)
                && Objects.equals(user, d.user) && Objects.equals(password, d.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }
}
