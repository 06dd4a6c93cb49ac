// Stand-in for the host platform: a named source of JDBC connections.
package com.garnolor.dqc.commons.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDataSource {

    /**
     * A new connection; the caller closes it.
     */
    Connection getConnection() throws SQLException;
}
