/*
 * A context with no services, resources, logger or processing. It returns null for every service
 * and reports processing as unsupported. It throws for resources, the logger, copying and new
 * file-system contexts, and has nothing to release on dispose.
 */
package com.garnolor.dqd.internal.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.core.DqdContextBase;
import com.garnolor.dqd.core.IDqdContext;

/** Simple context without services, resources or processing support */
public class DqdSimpleContext extends DqdContextBase {

	/**
	 * Serves both as the configuration artifact given to the base class and as the artifact named
	 * in the resource error.
	 */
	private static final String ARTIFACT = "simple";

	public DqdSimpleContext() {
		super(ARTIFACT);
	}

	@Override
	public <T> T getComponentService(Class<T> serviceClass) {
		// Every lookup returns null, so code using this context must handle a missing service.
		return null;
	}

	@Override
	public boolean supportProcessing() {
		return false;
	}

	@Override
	public IResource resolveResource(String path) throws DqdConfigException {
		throw new DqdConfigException(ARTIFACT, "this context does not support resources");
	}

	@Override
	public ILogger getLogger() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void dispose() {
		// nothing to do
	}

	@Override
	public IDqdContext copyContext() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IDqdContext createNewFSContext(IVfsHandle vfsHandle) {
		throw new UnsupportedOperationException();
	}

}
