// Stand-in for the host platform: tables of one data source under a name prefix. Registering a
// table creates it when absent; the registry is keyed by the table's simple name. Transactions run
// on their own connection; ids of AtaDbTransaction.nextId() come from the sequence "id_seq"
// in blocks of 1000.
package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AtaDbLayer {

    private final IDataSource dataSource;
    private final String prefix;
    private final int batchSize;
    private final Map<String, AtaDbTable> tables = new LinkedHashMap<>();
    private final AtaDbIdService idService;

    public AtaDbLayer(IDataSource dataSource, String prefix, int batchSize) throws AtaDbException {
        if (dataSource == null) {
            throw new AtaDbException("No data source.");
        }
        this.dataSource = dataSource;
        this.prefix = prefix == null ? "" : prefix;
        this.batchSize = Math.max(1, batchSize);
        this.idService = new AtaDbIdService(dataSource, "id_seq", 1000);
    }

    public IDataSource getDataSource() {
        return dataSource;
    }


    int getBatchSize() {
        return batchSize;
    }

    AtaDbIdService getIdService() {
        return idService;
    }

    public synchronized AtaDbTable registerTable(Table table) throws AtaDbException {
        String fullName = prefix + table.getName();
        try (Connection c = connect()) {
            if (!Connector.tableExists(c, fullName)) {
                Connector.createTable(c, table, fullName);
            }
        } catch (SQLException | RuntimeException e) {
            throw new AtaDbException("Cannot create table " + fullName, e);
        }
        AtaDbTable registered = new AtaDbTable(table, fullName);
        tables.put(table.getName(), registered);
        return registered;
    }

    public synchronized void unregisterTable(String name) {
        tables.remove(name);
    }

    public synchronized void deleteTable(AtaDbTable table) throws AtaDbException {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute("DROP TABLE " + table.getFullName());
        } catch (SQLException e) {
            throw new AtaDbException("Cannot delete table " + table.getFullName(), e);
        }
        tables.remove(table.getName());
    }

    /**
     * Adds the columns of the definition that the table lacks and registers the definition.
     */
    public synchronized AtaDbTable alterTableColumns(Table table) throws AtaDbException {
        String fullName = prefix + table.getName();
        try (Connection c = connect(); Statement st = c.createStatement()) {
            ArrayList<String> existing = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT * FROM " + fullName + " WHERE 1=0")) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    existing.add(rs.getMetaData().getColumnName(i).toLowerCase());
                }
            }
            String product = Connector.product(c);
            for (Table.Column column : table.getColumns()) {
                if (!existing.contains(column.getName().toLowerCase())) {
                    st.execute("ALTER TABLE " + fullName + " ADD COLUMN " + column.getName() + " "
                            + Connector.sqlType(column, false, product));
                }
            }
        } catch (SQLException | RuntimeException e) {
            throw new AtaDbException("Cannot alter table " + fullName, e);
        }
        AtaDbTable registered = new AtaDbTable(table, fullName);
        tables.put(table.getName(), registered);
        return registered;
    }

    public synchronized Collection<AtaDbTable> getRegisteredTables() {
        return new ArrayList<>(tables.values());
    }

    public AtaDbTransaction createTransaction() throws AtaDbException {
        try {
            Connection c = dataSource.getConnection();
            c.setAutoCommit(false);
            return new AtaDbTransaction(this, c);
        } catch (SQLException e) {
            throw new AtaDbException("Cannot open transaction", e);
        }
    }

    public AtaDbIdService createDbIdService(String sequence, int blockSize) throws AtaDbException {
        return new AtaDbIdService(dataSource, sequence, blockSize);
    }

    private Connection connect() throws SQLException {
        Connection c = dataSource.getConnection();
        c.setAutoCommit(true);
        return c;
    }
}
