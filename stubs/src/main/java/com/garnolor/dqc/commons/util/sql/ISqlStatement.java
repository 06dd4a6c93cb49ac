// Stand-in for the host platform: an SQL statement whose parameters are named ":name" placeholders.
package com.garnolor.dqc.commons.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ISqlStatement extends AutoCloseable {

    void setString(String parameter, String value) throws SQLException;

    ResultSet executeQuery() throws SQLException;

    int executeUpdate() throws SQLException;

    boolean execute() throws SQLException;

    @Override
    void close() throws SQLException;
}
