// Stand-in for the host platform: metadata of an open connection (default catalog and schema,
// table search) and sequence values (a missing sequence is created on first use).
package com.garnolor.dqc.commons.sql;

import java.sql.SQLException;

public interface IDriverMetadata {

    String getDefaultCatalogName() throws SQLException;

    String getDefaultSchemaName() throws SQLException;

    /**
     * Makes the LIKE wildcards '_' and '%' of a name literal for {@link #searchTables}.
     */
    String escapeWildCharacters(String name) throws SQLException;

    IDmdTableInfo[] searchTables(String catalog, String schema, String namePattern, String[] types) throws SQLException;

    long nextId(String sequenceName) throws SQLException;
}
