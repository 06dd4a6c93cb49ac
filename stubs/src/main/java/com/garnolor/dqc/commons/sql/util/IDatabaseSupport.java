// Stand-in for the host platform: the data sources and JDBC drivers known by name.
package com.garnolor.dqc.commons.sql.util;

import com.garnolor.dqc.commons.sql.IDataSource;

public interface IDatabaseSupport {

    String[] getRegisteredDataSourceNames();

    IDataSource[] getRegisteredDataSources();

    /** @return the data source, or null when none has that name */
    IDataSource getDataSourceByName(String name);

    IDatabaseDriverRegistry getDriverRegistry();
}
