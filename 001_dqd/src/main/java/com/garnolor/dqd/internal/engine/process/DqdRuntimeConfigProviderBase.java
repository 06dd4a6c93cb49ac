/*
 * Holds the engine's runtime configuration, starting from a default one built by
 * RuntimeConfigurationHelper and replacing it only through setEngineConfiguration. A new
 * configuration is first checked against the data source names that the subclass reports as
 * globally registered, and it is rejected with a DqdException if any name overlaps. It is then
 * scanned for settings this engine does not support, which only cause logged warnings. Subclasses
 * supply the global names and the logger.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base class for implementations of the DQD engine runtime configuration providers.
 *
 */
public abstract class DqdRuntimeConfigProviderBase implements IDqdRuntimeConfigurationProvider {

    protected ILogger logger;
    protected RuntimeConfiguration runtimeConfig;

    protected DqdRuntimeConfigProviderBase(ILogger logger) {
        // Gives the provider a usable configuration before setEngineConfiguration is ever called.
        runtimeConfig = RuntimeConfigurationHelper.createConfiguration();
        this.logger = logger;
    }

    @Override
    public void setEngineConfiguration(RuntimeConfiguration runtimeConfiguration) throws DqdException {
        // Validation runs before the assignment, so a rejected configuration leaves the previous
        // one in place. Warnings are logged only for configurations that pass validation.
        validateConfig(runtimeConfiguration);
        checkForUnsupportedValues(runtimeConfiguration);
        this.runtimeConfig = runtimeConfiguration;
    }

    @Override
    public RuntimeConfiguration getEngineConfiguration() {
        return runtimeConfig;
    }

    private void validateConfig(RuntimeConfiguration runtimeConfig) throws DqdException {
        final Set<String> globalDataSourceNames = getRegisteredGlobalDataSourceNames();

        // Keeps each name of the new configuration that is already registered globally, in the new
        // configuration's order. Example: global {a, b} and new sources a, c, b give [a, b].
        final List<String> duplicate = Arrays.stream(runtimeConfig.getDataSources())
                .map(DataSourceConfig::getName)
                .filter(source -> globalDataSourceNames.contains(source))
                .collect(Collectors.toList());

        if (!duplicate.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Found duplicated data source names: ");
            // Joins the names with ", ", so the example above yields "Found duplicated data source
            // names: a, b".
            boolean first = true;
            for (String source : duplicate) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(source);
            }
            throw new DqdException(sb.toString());
        }
    }

    /**
     * Names matched with Set.contains against the name of each data source in an incoming
     * configuration; any overlap makes setEngineConfiguration throw.
     */
    protected abstract Set<String> getRegisteredGlobalDataSourceNames();

    /**
     * Only logs warnings; the configuration is still stored with these values in it.
     */
    private void checkForUnsupportedValues(RuntimeConfiguration runtimeConfig) {
        checkUnsupportedArrayParameters("fsRoots", runtimeConfig.getFsRoots());
        checkUnsupportedArrayParameters("runtimeComponents", runtimeConfig.getRuntimeComponents());
        checkUnsupportedParameter("authenticode", runtimeConfig.getAuthenticode());
        checkUnsupportedParameter("licensePath", runtimeConfig.getLicensePath());
        checkUnsupportedParameter("adapterSupportFactory", runtimeConfig.getAdapterSupportFactory());
        checkUnsupportedArrayParameters("contributedConfigs", runtimeConfig.getContributedConfigs());
        checkUnsupportedArrayParameters("resources", runtimeConfig.getResources());
        checkUnsupportedParameter("resourcesFolder", runtimeConfig.getResourcesFolder());
        checkUnsupportedParameter("loggingConfig", runtimeConfig.getLoggingConfig());
    }

    private <T> void checkUnsupportedArrayParameters(String parameterName, T[] value) {
        // A null array and an empty array are both treated as not set, so neither logs a warning.
        if (value != null && value.length > 0) {
            logger.warn("Unsupported elements " + parameterName + " are present, ignoring the values.");
        }
    }

    private void checkUnsupportedParameter(String parameterName, Object value) {
        if (value != null) {
            logger.warn("Unsupported parameter " + parameterName + " is present, ignoring the value.");
        }
    }
}
