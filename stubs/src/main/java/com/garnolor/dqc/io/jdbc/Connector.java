// Stand-in for the host platform: one JDBC connection of a data source with table DDL generated
// from Table definitions (unquoted names, plain SQL types; CLOB/BLOB become TEXT/BYTEA on
// PostgreSQL and LONGTEXT/LONGBLOB on MySQL/MariaDB), metadata, sequences and statements with
// named ":param" placeholders. Opened non-transactional, every statement commits on its own.
package com.garnolor.dqc.io.jdbc;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.IDmdTableInfo;
import com.garnolor.dqc.commons.sql.IDriverMetadata;
import com.garnolor.dqc.commons.util.sql.ISqlStatement;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public class Connector {

    private final IDataSource dataSource;
    private Connection connection;

    private Connector(IDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static Connector getConnector(IDataSource dataSource) {
        return new Connector(dataSource);
    }

    public void open(boolean transactional) throws SQLException {
        connection = dataSource.getConnection();
        connection.setAutoCommit(!transactional);
    }

    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // ignored
            }
            connection = null;
        }
    }

    public boolean tableExists(String name) throws SQLException {
        return tableExists(connection, name);
    }

    public void createTable(Table table) throws SQLException {
        createTable(connection, table, table.getName());
    }

    public void deleteTable(String name) throws SQLException {
        execute(connection, "DROP TABLE " + name);
    }

    /**
     * Deletes all rows; with ifExists a missing table is left alone.
     */
    public void emptyTable(String name, boolean ifExists) throws SQLException {
        if (!ifExists || tableExists(name)) {
            execute(connection, "DELETE FROM " + name);
        }
    }

    public void renameTable(Table table, String newName) throws SQLException {
        execute(connection, "ALTER TABLE " + table.getName() + " RENAME TO " + newName);
    }

    public IDriverMetadata getMetaData() throws SQLException {
        return new DriverMetadata(connection);
    }

    public ISqlStatement createSqlStatement(String sql, List<String> params) throws SQLException {
        return new NamedSqlStatement(connection, sql, params);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public String getSqlType(Table.Column column) {
        String product = "";
        try {
            product = product(connection);
        } catch (SQLException | RuntimeException e) {
            // plain types
        }
        return sqlType(column, false, product);
    }

    /*
     * Shared with the persistence layer stand-in.
     */

    public static String product(Connection connection) throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
    }

    public static String sqlType(Table.Column column, boolean primaryKey, String product) {
        Class<?> t = column.getType();
        boolean pg = product.contains("postgres");
        boolean my = product.contains("mysql") || product.contains("mariadb");
        if (t == long.class || t == Long.class) {
            return "BIGINT";
        } else if (t == int.class || t == Integer.class) {
            return "INTEGER";
        } else if (t == short.class || t == Short.class) {
            return "SMALLINT";
        } else if (t == boolean.class || t == Boolean.class) {
            return "BOOLEAN";
        } else if (t == double.class || t == Double.class) {
            return "DOUBLE PRECISION";
        } else if (t == float.class || t == Float.class) {
            return "REAL";
        } else if (BigDecimal.class.isAssignableFrom(t)) {
            return "DECIMAL(31,10)";
        } else if (Date.class.isAssignableFrom(t)) {
            return my ? "DATETIME(3)" : "TIMESTAMP";
        } else if (t == byte[].class) {
            return pg ? "BYTEA" : my ? "LONGBLOB" : "BLOB";
        } else if (t == String.class || t == char.class || t == Character.class) {
            if (column.getSize() < 0) {
                return pg ? "TEXT" : my ? "LONGTEXT" : "CLOB";
            }
            return "VARCHAR(" + (column.getSize() > 0 ? column.getSize() : primaryKey ? 255 : 4000) + ")";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName() + " of column " + column.getName());
    }

    /**
     * Reads a value as the Java class of the column: Long, Integer, Boolean, String, java.util.Date,
     * BigDecimal, byte[] ...; SQL NULL gives null.
     */
    public static Object readValue(ResultSet rs, int index, Class<?> type) throws SQLException {
        Object value;
        if (type == long.class || type == Long.class) {
            value = rs.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            value = rs.getInt(index);
        } else if (type == short.class || type == Short.class) {
            value = rs.getShort(index);
        } else if (type == boolean.class || type == Boolean.class) {
            value = rs.getBoolean(index);
        } else if (type == double.class || type == Double.class) {
            value = rs.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            value = rs.getFloat(index);
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            value = rs.getBigDecimal(index);
        } else if (Date.class.isAssignableFrom(type)) {
            Timestamp ts = rs.getTimestamp(index);
            if (ts == null || type == Timestamp.class) {
                value = ts;
            } else if (type == java.sql.Date.class) {
                value = new java.sql.Date(ts.getTime());
            } else {
                value = new Date(ts.getTime());
            }
        } else if (type == byte[].class) {
            value = rs.getBytes(index);
        } else if (type == String.class) {
            value = rs.getString(index);
        } else {
            value = rs.getObject(index);
        }
        return rs.wasNull() ? null : value;
    }

    /**
     * Case of unquoted names differs between databases, so the name is looked up as given, in
     * upper and in lower case, in the current catalog and schema.
     */
    public static boolean tableExists(Connection connection, String name) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        for (String n : Arrays.asList(name, name.toUpperCase(Locale.ROOT), name.toLowerCase(Locale.ROOT))) {
            try (ResultSet rs = md.getTables(connection.getCatalog(), connection.getSchema(), escape(md, n), null)) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equals(n)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void createTable(Connection connection, Table table, String name) throws SQLException {
        String product = product(connection);
        StringJoiner cols = new StringJoiner(", ", "CREATE TABLE " + name + " (", ")");
        for (Table.Column c : table.getColumns()) {
            boolean pk = table.isPrimaryKeyColumn(c.getName());
            cols.add(c.getName() + " " + sqlType(c, pk, product) + (pk ? " NOT NULL" : ""));
        }
        if (!table.getPrimaryKeyColumns().isEmpty()) {
            cols.add("PRIMARY KEY (" + String.join(", ", table.getPrimaryKeyColumns()) + ")");
        }
        for (Table.FKey fk : table.getFKeys()) {
            cols.add("FOREIGN KEY (" + String.join(", ", fk.getColumns()) + ") REFERENCES " + fk.getTarget().getName()
                    + " (" + String.join(", ", fk.getTargetColumns()) + ")");
        }
        execute(connection, cols.toString());
        int i = 0;
        for (Table.Index index : table.getIndexes()) {
            execute(connection, "CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX " + name + "_IX" + (++i) + " ON " + name
                    + " (" + String.join(", ", index.getComponents()) + ")");
        }
    }

    /**
     * Next value of the sequence, which is created on first use.
     */
    public static long nextSequenceValue(Connection connection, String sequence) throws SQLException {
        String query = product(connection).contains("postgres")
                ? "SELECT nextval('" + sequence + "')"
                : "SELECT NEXT VALUE FOR " + sequence;
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + sequence);
            try (ResultSet rs = st.executeQuery(query)) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static String escape(DatabaseMetaData md, String name) throws SQLException {
        String esc = md.getSearchStringEscape();
        return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        }
    }

    private static class DriverMetadata implements IDriverMetadata {
        private final Connection connection;

        DriverMetadata(Connection connection) {
            this.connection = connection;
        }

        @Override
        public String getDefaultCatalogName() throws SQLException {
            return connection.getCatalog();
        }

        @Override
        public String getDefaultSchemaName() throws SQLException {
            return connection.getSchema();
        }

        @Override
        public String escapeWildCharacters(String name) throws SQLException {
            return escape(connection.getMetaData(), name);
        }

        /**
         * "TABLE" also matches the "BASE TABLE" type that some drivers (H2 2) report.
         */
        @Override
        public IDmdTableInfo[] searchTables(String catalog, String schema, String namePattern, String[] types) throws SQLException {
            List<String> wanted = types == null ? null : new ArrayList<>(Arrays.asList(types));
            if (wanted != null && wanted.contains("TABLE")) {
                wanted.add("BASE TABLE");
            }
            List<IDmdTableInfo> found = new ArrayList<>();
            try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, namePattern, null)) {
                while (rs.next()) {
                    if (wanted == null || wanted.contains(rs.getString("TABLE_TYPE"))) {
                        found.add(new IDmdTableInfo() { });
                    }
                }
            }
            return found.toArray(new IDmdTableInfo[0]);
        }

        @Override
        public long nextId(String sequenceName) throws SQLException {
            return nextSequenceValue(connection, sequenceName);
        }
    }

    /**
     * Replaces the listed ":name" placeholders outside quoted literals by "?".
     */
    private static class NamedSqlStatement implements ISqlStatement {
        private final PreparedStatement statement;
        private final Map<String, List<Integer>> positions = new HashMap<>();

        NamedSqlStatement(Connection connection, String sql, List<String> params) throws SQLException {
            StringBuilder out = new StringBuilder();
            boolean quoted = false;
            int index = 0;
            for (int i = 0; i < sql.length(); i++) {
                char c = sql.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                }
                int end = i + 1;
                while (!quoted && c == ':' && end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                String name = sql.substring(i + 1, end);
                if (end > i + 1 && params.contains(name)) {
                    out.append('?');
                    positions.computeIfAbsent(name, k -> new ArrayList<>()).add(++index);
                    i = end - 1;
                } else {
                    out.append(c);
                }
            }
            statement = connection.prepareStatement(out.toString());
        }

        @Override
        public void setString(String parameter, String value) throws SQLException {
            List<Integer> at = positions.get(parameter);
            if (at == null) {
                throw new SQLException("Unknown statement parameter " + parameter);
            }
            for (int i : at) {
                statement.setString(i, value);
            }
        }

        @Override
        public ResultSet executeQuery() throws SQLException {
            return statement.executeQuery();
        }

        @Override
        public int executeUpdate() throws SQLException {
            return statement.executeUpdate();
        }

        @Override
        public boolean execute() throws SQLException {
            return statement.execute();
        }

        @Override
        public void close() throws SQLException {
            statement.close();
        }
    }
}
