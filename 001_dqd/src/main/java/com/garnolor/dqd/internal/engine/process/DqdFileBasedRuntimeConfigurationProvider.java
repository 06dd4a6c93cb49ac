/*
 * Builds a merged runtime configuration by deep-copying a global configuration and then replacing
 * its data sources and path variables with the global entries followed by those of the inherited
 * runtimeConfig. getConfiguration does the copy and merge again on every call, and
 * getEngineConfiguration returns the same result. getRegisteredGlobalDataSourceNames reports the
 * global data source names to the base class.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqd.core.IDqdFileBasedRuntimeConfigProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Provides a merged configuration which includes global and runtime configurations.
 */
public class DqdFileBasedRuntimeConfigurationProvider extends DqdRuntimeConfigProviderBase implements IDqdFileBasedRuntimeConfigProvider {

	/**
	 * Read on every getConfiguration call and only read here: the merge is written into a fresh
	 * copy, not into this object.
	 */
	private final RuntimeConfiguration globalConfiguration;

	public DqdFileBasedRuntimeConfigurationProvider(RuntimeConfiguration globalConfiguration, ILogger logger) {
		super(logger);

		this.globalConfiguration = globalConfiguration;
	}

	@Override
	public RuntimeConfiguration getConfiguration() {
		// Fresh, empty target that receives the serialized global settings below.
		RuntimeConfiguration copy = RuntimeConfigurationHelper.createConfiguration();
		try {
			// deep copy global config
			Element element = XmlDomUtil.createRootElementFromString("<runtimeconfig />");
			// Writing the global bean into the XML element and reading it back into copy is the
			// deep copy, so the merge below works on copy alone.
			BeanUtil.serialize(element, globalConfiguration);
			BeanUtil.setUpBean(copy, element);
		} catch (SAXException | IOException | ReflectionException e) {
			// Serialization and bean setup failures are rethrown unchecked, so callers get no
			// partial configuration.
			throw new IllegalStateException(e);
		}

		// create merged
		DataSourceConfig[] concatenatedDataSources = concat(globalConfiguration.getDataSources(), runtimeConfig.getDataSources());
		// Global data sources come first, runtime ones after them; entries with equal names are
		// both kept.
		copy.setDataSources(concatenatedDataSources);
		PathVariable[] pathVars = concat(globalConfiguration.getPathVariables(), runtimeConfig.getPathVariables());
		copy.setPathVariables(pathVars);

		return copy;
	}

	/**
	 * Appends second after first in an array of first's runtime type: with lengths 2 and 3 the
	 * result has length 5, second filling indexes 2 to 4. Both arrays must be non-null.
	 */
	private static <T> T[] concat(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	@Override
	public RuntimeConfiguration getEngineConfiguration() {
		// Same as getConfiguration, so each call builds a new merged copy.
		return getConfiguration();
	}

	@Override
	// DqdRuntimeConfigProviderBase
	protected Set<String> getRegisteredGlobalDataSourceNames() {
		// Only names from the global configuration; duplicate names collapse into one set entry.
		return Arrays.stream(globalConfiguration.getDataSources()).map(DataSourceConfig::getName).collect(Collectors.toSet());
	}
}
