// Stand-in for the host platform: a map of JDBC drivers by name.
package com.garnolor.dqc.commons.sql.util;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DatabaseDriver;
import com.garnolor.dqc.commons.sql.IDatabaseDriver;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultDatabaseDriverRegistry implements IDatabaseDriverRegistry {
    private final Map<String, IDatabaseDriver> drivers = new LinkedHashMap<>();

    @Override
    public synchronized IDatabaseDriver getDriverByName(String name) {
        return drivers.get(name);
    }

    @Override
    public synchronized String[] getRegisteredDriverNames() {
        return drivers.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized IDatabaseDriver[] getRegisteredDrivers() {
        return drivers.values().toArray(new IDatabaseDriver[0]);
    }

    @Override
    public synchronized void registerDrivers(IDatabaseDriver[] toAdd) {
        if (toAdd != null) {
            for (IDatabaseDriver d : toAdd) {
                drivers.put(d.getName(), d);
            }
        }
    }

    @Override
    public IDatabaseDriver getDriverForDataSourceConfig(DataSourceConfiguration dsc) {
        IDatabaseDriver d = dsc.getDriverName() == null ? null : getDriverByName(dsc.getDriverName());
        if (d == null && dsc.getDriverClass() != null) {
            d = new DatabaseDriver(dsc.getDriverClass());
        }
        return d;
    }
}
