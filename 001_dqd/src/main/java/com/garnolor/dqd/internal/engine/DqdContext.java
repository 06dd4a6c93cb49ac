/*
 * Context used for processing. Component services come from the server's service registry, except
 * the file system, which is taken from this context's own VFS handle, and the runtime
 * configuration provider, which is held directly. Copies share the logger, registry, provider and
 * configuration artifact but get a fresh handle. Disposing a context also disposes its handle.
 */
package com.garnolor.dqd.internal.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.core.DqdContextBase;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdServiceBasedRuntimeConfigurationProvider;

public class DqdContext extends DqdContextBase {

	private ServiceRegistry serviceRegistry;
	private final IDqdServiceBasedRuntimeConfigurationProvider runtimeConfigProvider;
	private final ILogger logger;
	private final IVfsHandle vfs;

	public DqdContext(IServerConfig serverConfig, IVfsHandle vfsHandle, IDqdServiceBasedRuntimeConfigurationProvider runtimeConfigProvider, ILogger logger, String currentConfigurationArtifact) {
		super(currentConfigurationArtifact);
		this.logger = logger;
		this.serviceRegistry = serverConfig.getServiceRegistry();
		this.runtimeConfigProvider = runtimeConfigProvider;
		vfs = vfsHandle;
	}

	/**
	 * Copy constructor: everything except the handle is taken from the source context.
	 */
	private DqdContext(IVfsHandle vfs, DqdContext o) {
		super(o.currentConfigurationArtifact);
		this.logger = o.logger;
		this.serviceRegistry = o.serviceRegistry;
		this.runtimeConfigProvider = o.runtimeConfigProvider;
		this.vfs = vfs;
	}

	@Override
	public <T> T getComponentService(Class<T> serviceClass) {
		// Checked before the registry, so the file system always comes from this context's own
		// handle.
		if (serviceClass == IFileSystem.class) {
			return (T) vfs.getFileSystem();
		}

		// for internal usage
		if (serviceClass == IDqdServiceBasedRuntimeConfigurationProvider.class) {
			return (T) runtimeConfigProvider;
		}

		return serviceRegistry.findService(serviceClass);
	}

	@Override
	public boolean supportProcessing() {
		return true;
	}

	@Override
	public ILogger getLogger() {
		return logger;
	}

	@Override
	public IResource resolveResource(String path) throws DqdConfigException {
		return resolveResource(vfs.getFileSystem(), path);
	}

	@Override
	public IDqdContext copyContext() {
		// A new handle is created, so disposing the copy disposes only the copy's handle, not the
		// original's.
		return new DqdContext(vfs.createNewHandle(), this);
	}

	@Override
	public IDqdContext createNewFSContext(IVfsHandle vfs) {
		// The given handle is not kept; a new one is created from it. This context disposes only
		// its own new handle, never the caller's.
		return new DqdContext(vfs.createNewHandle(), this);
	}

	@Override
	public void dispose() {
		super.dispose();
		this.vfs.dispose();
	}

}
