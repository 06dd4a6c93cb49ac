package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqd.commons.exceptions.DqdException;

/**
 * Provides a runtime configuration to the DQD engine instance.
 *
 */
public interface IDqdRuntimeConfigurationProvider {

    /**
     * Implementations may reject the configuration with DqdException, for example on data source
     * name clashes.
     */
    void setEngineConfiguration(RuntimeConfiguration runtimeConfiguration) throws DqdException;

    /**
     * Get configuration from this provider.
     *
     * @return configuration exported by this provider
     */
    RuntimeConfiguration getEngineConfiguration();
}
