/*
 * Layers data sources and database drivers taken from a runtime configuration on top of a delegate
 * IDatabaseSupport. The constructor registers the configured drivers in its own registry and
 * builds one IDataSource per configured data source, using the driver that registry resolves for
 * it. Lookups by name try the configuration's entries first and fall back to the delegate. Listing
 * methods return the delegate's entries followed by the configured ones. Disposing this object
 * leaves the delegate untouched.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.IDatabaseDriver;
import com.garnolor.dqc.commons.sql.util.DefaultDatabaseDriverRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseDriverRegistry;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.internal.commons.sql.AtcDataSource;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DqdWrappingDatabaseSupport implements IDatabaseSupport {

    private final IDatabaseSupport delegate;
    private final DqdWrappingDriverRegistry driverRegistry;
    private final Map<String, IDataSource> dataSources;

    public DqdWrappingDatabaseSupport(
            IDatabaseSupport delegate,
            RuntimeConfiguration runtimeConfig
    ) {
        this.delegate = delegate;
        // The registry must be filled before the loop below, which resolves each data source's
        // driver through it.
        this.driverRegistry = new DqdWrappingDriverRegistry();
        driverRegistry.registerDrivers(
                RuntimeConfigurationHelper.convertToDatabaseDriverConfigurations(runtimeConfig.getDatabaseDrivers())
        );

        // Keyed by data source name; if two configured sources share a name, the later one
        // replaces the earlier.
        final Map<String, IDataSource> sources = new HashMap<>();
        for (DataSourceConfig dataSource : runtimeConfig.getDataSources()) {
            final DataSourceConfiguration dsc = dataSource.toDataSourceConfiguration();
            final IDatabaseDriver driver = driverRegistry.getDriverForDataSourceConfig(dsc);
            sources.put(dataSource.getName(), DataSourceImpl.create(new AtcDataSource(dsc, driver), dsc, driver));
        }

        // Frozen after construction, so the set of configured sources stays fixed for this
        // object's lifetime.
        this.dataSources = Collections.unmodifiableMap(sources);
    }

    @Override
    public String[] getRegisteredDataSourceNames() {
        // Duplicates are not removed: a name present in both the delegate and the configuration
        // appears twice.
        return Stream.concat(
                Arrays.stream(delegate.getRegisteredDataSourceNames()),
                dataSources.keySet().stream()
        ).toArray(String[]::new);
    }

    @Override
    public IDataSource[] getRegisteredDataSources() {
        return Stream.concat(
                Arrays.stream(delegate.getRegisteredDataSources()),
                dataSources.values().stream()
        ).toArray(IDataSource[]::new);
    }

    @Override
    public IDataSource getDataSourceByName(String s) {
        // A configured source shadows a delegate source of the same name; the delegate is asked
        // only when no configured source matches.
        final IDataSource source = dataSources.get(s);

        return source == null
                ? delegate.getDataSourceByName(s)
                : source;
    }

    public void dispose() {
        // do not dispose delegate
    }

    @Override
    public IDatabaseDriverRegistry getDriverRegistry() {
        return driverRegistry;
    }

    /**
     * Registry seen by callers: drivers registered here win on lookup by name, and listings put
     * the delegate's drivers first.
     */
    private class DqdWrappingDriverRegistry extends DefaultDatabaseDriverRegistry {

        @Override
        public IDatabaseDriver getDriverByName(String driverName) {
            // Falls back to the delegate's registry only when no driver of that name is registered
            // here.
            IDatabaseDriver driver = super.getDriverByName(driverName);
            if (driver == null) {
                driver = getDelegate().getDriverByName(driverName);
            }

            return driver;
        }

        @Override
        public String[] getRegisteredDriverNames() {
            return Stream.concat(
                    Arrays.stream(getDelegate().getRegisteredDriverNames()),
                    Arrays.stream(super.getRegisteredDriverNames())
            ).toArray(String[]::new);
        }

        @Override
        public IDatabaseDriver[] getRegisteredDrivers() {
            return Stream.concat(
                    Arrays.stream(getDelegate().getRegisteredDrivers()),
                    Arrays.stream(super.getRegisteredDrivers())
            ).toArray(IDatabaseDriver[]::new);
        }

        /**
         * Read from the delegate on each call rather than cached, so it reflects whatever registry
         * the delegate returns at that moment.
         */
        private IDatabaseDriverRegistry getDelegate() {
            return DqdWrappingDatabaseSupport.this.delegate.getDriverRegistry();
        }
    }
}
