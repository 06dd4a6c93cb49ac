// Stand-in for the host platform: a database transaction on its own connection; commit and
// rollback end it and close the connection. Pending batched inserts are written before any other
// statement and before the commit.
package com.garnolor.core.persistence.v2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AtaDbTransaction {

    private final AtaDbLayer layer;
    private final Connection connection;
    private final List<AtaDbTableAccessor> accessors = new ArrayList<>();
    private boolean ended;

    AtaDbTransaction(AtaDbLayer layer, Connection connection) {
        this.layer = layer;
        this.connection = connection;
    }

    public AtaDbTableAccessor getTableAccessor(AtaDbTable table) throws AtaDbException {
        if (table == null) {
            throw new AtaDbException("Table is not registered.");
        }
        AtaDbTableAccessor accessor = new AtaDbTableAccessor(this, table);
        accessors.add(accessor);
        return accessor;
    }

    public long nextId() throws AtaDbException {
        return layer.getIdService().nextValue();
    }

    public void commit() throws AtaDbException {
        if (ended) {
            throw new AtaDbException("Transaction already ended.");
        }
        try {
            flush();
            connection.commit();
        } catch (SQLException e) {
            throw new AtaDbException("Commit failed", e);
        } finally {
            close();
        }
    }

    /**
     * Does nothing when the transaction has ended already (e.g. by a failed commit).
     */
    public void rollback() throws AtaDbException {
        if (ended) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new AtaDbException("Rollback failed", e);
        } finally {
            close();
        }
    }

    Connection getConnection() {
        return connection;
    }

    int getBatchSize() {
        return layer.getBatchSize();
    }

    void flush() throws SQLException {
        for (AtaDbTableAccessor accessor : accessors) {
            accessor.flushInserts();
        }
    }

    private void close() {
        ended = true;
        for (AtaDbTableAccessor accessor : accessors) {
            accessor.closeInserts();
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // ignored
        }
    }
}
