// Stand-in for the host platform: ids from a database sequence in blocks; a sequence value s gives
// the ids s*blockSize ... s*blockSize+blockSize-1. The sequence is read on its own connection.
package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.io.jdbc.Connector;

import java.sql.Connection;
import java.sql.SQLException;

public class AtaDbIdService {

    private final IDataSource dataSource;
    private final String sequence;
    private final int blockSize;
    private long next;
    private long end;

    AtaDbIdService(IDataSource dataSource, String sequence, int blockSize) {
        this.dataSource = dataSource;
        this.sequence = sequence;
        this.blockSize = blockSize;
    }

    public synchronized long nextValue() throws AtaDbException {
        if (next >= end) {
            try (Connection c = dataSource.getConnection()) {
                c.setAutoCommit(true);
                next = Connector.nextSequenceValue(c, sequence) * blockSize;
                end = next + blockSize;
            } catch (SQLException e) {
                throw new AtaDbException("Cannot read sequence " + sequence, e);
            }
        }
        return next++;
    }
}
