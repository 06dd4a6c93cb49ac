// Stand-in for the host platform: reads the runtime configuration XML file and builds the
// services it describes (data sources over JDBC, the local file system with path variables).
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.DatabaseDriver;
import com.garnolor.dqc.commons.sql.IDatabaseDriver;
import com.garnolor.dqc.commons.sql.PooledDatabaseSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.processor.engine.InvalidRuntimeConfigException;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.LocalFileSystem;

import java.io.File;

public class RuntimeConfigurationHelper {

    /** @return an empty configuration */
    public static RuntimeConfiguration createConfiguration() {
        return new RuntimeConfiguration();
    }

    /** @return the configuration of the file, or an empty one when file is null */
    public static RuntimeConfiguration createConfiguration(File file) throws InvalidRuntimeConfigException {
        RuntimeConfiguration rc = new RuntimeConfiguration();
        if (file != null) {
            try {
                BeanUtil.setUpBean(rc, XmlDomUtil.createRootElement(file));
            } catch (Exception e) {
                throw new InvalidRuntimeConfigException("Invalid runtime configuration " + file + ": " + e.getMessage(), e);
            }
        }
        return rc;
    }

    public static RuntimeConfiguration createFrom(File file) throws InvalidRuntimeConfigException {
        return createConfiguration(file);
    }

    public static IDatabaseSupport createDatabaseSupport(RuntimeConfiguration rc) {
        PooledDatabaseSupport dbSupport = new PooledDatabaseSupport(new ILogger() {
        });
        dbSupport.getDriverRegistry().registerDrivers(convertToDatabaseDriverConfigurations(rc.getDatabaseDrivers()));
        for (DataSourceConfig ds : rc.getDataSources()) {
            ds.registerDataSource(dbSupport);
        }
        return dbSupport;
    }

    public static IDatabaseDriver[] convertToDatabaseDriverConfigurations(String[] driverClasses) {
        if (driverClasses == null) {
            return new IDatabaseDriver[0];
        }
        IDatabaseDriver[] drivers = new IDatabaseDriver[driverClasses.length];
        for (int i = 0; i < drivers.length; i++) {
            drivers[i] = new DatabaseDriver(driverClasses[i]);
        }
        return drivers;
    }

    public static IAdapterSupport createAdapterSupport(RuntimeConfiguration rc) {
        return new IAdapterSupport() {
        };
    }

    public static IContributedSupportRegistry createContributedSupportRegistry(RuntimeConfiguration rc) {
        return new IContributedSupportRegistry() {
        };
    }

    /**
     * The first root (else the working folder) resolves relative paths; a relative path variable
     * resolves against it too.
     */
    public static IFileSystem createFileSystem(String[] fsRoots, PathVariable[] pathVariables,
            IContributedSupportRegistry contributedSupport) {
        File root = new File(fsRoots != null && fsRoots.length > 0 ? fsRoots[0] : ".");
        LocalFileSystem fs = new LocalFileSystem(root);
        if (pathVariables != null) {
            for (PathVariable pv : pathVariables) {
                File dir = new File(pv.getValue());
                fs.addPathVariable(pv.getName(), dir.isAbsolute() ? dir : new File(root, pv.getValue()));
            }
        }
        return fs;
    }
}
