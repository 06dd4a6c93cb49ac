/*
 * Runtime configuration provider that also exposes a RuntimeConfiguration object through
 * getConfiguration.
 */
package com.garnolor.dqd.core;

import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimeConfigurationProvider;

public interface IDqdFileBasedRuntimeConfigProvider extends IDqdRuntimeConfigurationProvider {
    RuntimeConfiguration getConfiguration();
}
