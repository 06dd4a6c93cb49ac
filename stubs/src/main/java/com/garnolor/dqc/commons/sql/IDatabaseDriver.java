package com.garnolor.dqc.commons.sql;

/**
 * Stand-in for the host platform: a JDBC driver known by name and driver class.
 */
public interface IDatabaseDriver {

    String getName();

    String getDriverClassName();
}
