// Stand-in for the host platform: data sources registered by name; each opens its JDBC
// connections through DriverManager.
package com.garnolor.dqc.commons.sql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.DefaultDatabaseDriverRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseDriverRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;

import java.util.LinkedHashMap;
import java.util.Map;

public class PooledDatabaseSupport implements IDatabaseSupport {

    private final ILogger logger;
    private final Map<String, IDataSource> dataSources = new LinkedHashMap<>();
    private final IDatabaseDriverRegistry driverRegistry = new DefaultDatabaseDriverRegistry();

    public PooledDatabaseSupport(ILogger logger) {
        this.logger = logger;
    }

    public synchronized void addDataSource(String name, IDataSource dataSource) {
        if (dataSources.put(name, dataSource) != null) {
            logger.warn("Data source '" + name + "' registered again, the later one is used.");
        }
    }

    @Override
    public synchronized String[] getRegisteredDataSourceNames() {
        return dataSources.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized IDataSource[] getRegisteredDataSources() {
        return dataSources.values().toArray(new IDataSource[0]);
    }

    @Override
    public synchronized IDataSource getDataSourceByName(String name) {
        return dataSources.get(name);
    }

    @Override
    public IDatabaseDriverRegistry getDriverRegistry() {
        return driverRegistry;
    }
}
