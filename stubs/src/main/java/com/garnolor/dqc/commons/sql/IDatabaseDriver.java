// Stand-in for the host platform: a JDBC driver known by name and driver class.
package com.garnolor.dqc.commons.sql;

public interface IDatabaseDriver {

    String getName();

    String getDriverClassName();
}
