/*
 * Static helpers that build environment objects: a pooled database support with each configured
 * data source registered on it, and a runtime configuration built either from a file path or by
 * the helper's no-argument factory.
 */
package com.garnolor.dqd.commons.utils;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.PooledDatabaseSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.processor.engine.InvalidRuntimeConfigException;

import java.io.File;

public class EnvContextUtils {
    public static IDatabaseSupport createDatabaseSupport(DataSourceConfig[] dataSourceConfigs, ILogger logger) {
        PooledDatabaseSupport dbSupport = new PooledDatabaseSupport(logger);
        // A null array gives a pool with no data sources registered instead of an error.
        if (dataSourceConfigs != null) {
            for (DataSourceConfig dsCfg : dataSourceConfigs) {
                dsCfg.registerDataSource(dbSupport);
            }
        }

        return dbSupport;
    }

    public static RuntimeConfiguration createRuntimeConfig(String rtc) throws InvalidRuntimeConfigException {
        // With no path, the no-argument factory supplies the configuration. Otherwise the path is
        // wrapped in a File and passed to the overload.
        if (rtc == null) {
            return RuntimeConfigurationHelper.createConfiguration();
        }

        return RuntimeConfigurationHelper.createConfiguration(new File(rtc));
    }
}
