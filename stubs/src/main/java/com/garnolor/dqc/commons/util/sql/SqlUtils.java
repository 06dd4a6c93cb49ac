// Stand-in for the host platform: closing of statements and result sets that ignores null and
// failures.
package com.garnolor.dqc.commons.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlUtils {

    public static void safeStatementClose(ISqlStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // ignored
            }
        }
    }

    public static void safeStatementClose(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // ignored
            }
        }
    }

    public static void safeResultSetClose(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // ignored
            }
        }
    }
}
