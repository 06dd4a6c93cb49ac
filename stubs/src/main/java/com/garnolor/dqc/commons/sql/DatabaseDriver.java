// Stand-in for the host platform: a JDBC driver given by its class name, which is also its name.
package com.garnolor.dqc.commons.sql;

public class DatabaseDriver implements IDatabaseDriver {

    private final String name;
    private final String driverClassName;

    public DatabaseDriver(String driverClassName) {
        this(driverClassName, driverClassName);
    }

    public DatabaseDriver(String name, String driverClassName) {
        this.name = name;
        this.driverClassName = driverClassName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDriverClassName() {
        return driverClassName;
    }
}
