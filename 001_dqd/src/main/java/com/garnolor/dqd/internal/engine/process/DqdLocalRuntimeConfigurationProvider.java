/*
 * Provides runtime services from a database support given at construction, combined with the
 * inherited runtimeConfig. The database support is wrapped together with runtimeConfig, global
 * data source names come from the support's registered names, and the file system exposes
 * runtimeConfig's path variables resolved through the caller's context.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.internal.modelimpl.PathVariablesChangingFileSystem;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides a copy of the original configuration by merging with the runtime configuration
 */
public class DqdLocalRuntimeConfigurationProvider extends DqdRuntimeConfigProviderBase implements IDqdServiceBasedRuntimeConfigurationProvider {
	/**
	 * Used both to list global data source names and as the wrapped base for getDatabaseSupport.
	 */
	private IDatabaseSupport databaseSupport;

	public DqdLocalRuntimeConfigurationProvider(IDatabaseSupport databaseSupport, ILogger logger) {
		super(logger);
		this.databaseSupport = databaseSupport;
	}

	@Override
	// IDqdServiceBasedRuntimeConfigurationProvider
	public IDatabaseSupport getDatabaseSupport() {
		// A new wrapper on each call, pairing the stored support with runtimeConfig.
		return new DqdWrappingDatabaseSupport(databaseSupport, runtimeConfig);
	}

	@Override
	protected Set<String> getRegisteredGlobalDataSourceNames() {
		// Registered names as a set; duplicates collapse.
		return Arrays.stream(databaseSupport.getRegisteredDataSourceNames()).collect(Collectors.toSet());
	}

	@Override
	public IFileSystem getFileSystem(IDqdContext dqdCtx) throws DqdConfigException {
		// Wraps the context's file system; each runtime path variable's value is resolved to a
		// file by the context and registered under its name, in array order.
		PathVariablesChangingFileSystem fs = new PathVariablesChangingFileSystem(dqdCtx.getComponentService(IFileSystem.class));
		for(PathVariable pathVar : runtimeConfig.getPathVariables()) {
			fs.addPathVariable(pathVar.getName(), dqdCtx.resolveFile(pathVar.getValue()));
		}

		return fs;
	}
}
