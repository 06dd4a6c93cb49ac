// Stand-in for the host platform: JDBC drivers known by name.
package com.garnolor.dqc.commons.sql.util;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.IDatabaseDriver;

public interface IDatabaseDriverRegistry {
    IDatabaseDriver getDriverByName(String name);

    String[] getRegisteredDriverNames();

    IDatabaseDriver[] getRegisteredDrivers();

    void registerDrivers(IDatabaseDriver[] drivers);

    /** The driver named by the configuration, else one for its driver class. */
    IDatabaseDriver getDriverForDataSourceConfig(DataSourceConfiguration dsc);
}
