/*
 * Wraps another context and forwards services, logging, the process context, resource lookup and
 * disposal to it. It reports that processing is unsupported and throws if asked to copy itself or
 * move onto a new file system.
 */
package com.garnolor.dqd.internal.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.core.DqdContextBase;
import com.garnolor.dqd.core.IDqdContext;

public class DqdDatamartContext extends DqdContextBase {

	private final IDqdContext delegate;

	public DqdDatamartContext(IDqdContext delegate) {
		// The configuration artifact is read once from the wrapped context here and not refreshed
		// later.
		super(delegate.getCurrentConfigurationArtifact());
		this.delegate = delegate;
	}

	@Override
	public <T> T getComponentService(Class<T> serviceClass) {
		return delegate.getComponentService(serviceClass);
	}

	@Override
	public boolean supportProcessing() {
		return false;
	}

	@Override
	public ILogger getLogger() {
		return delegate.getLogger();
	}

	@Override
	public synchronized IProcessContext getProcessContext() {

		return delegate.getProcessContext();
	}

	@Override
	public IResource resolveResource(String path) throws DqdConfigException {
		return delegate.resolveResource(path);
	}

	@Override
	public IDqdContext copyContext() {
		throw new UnsupportedOperationException("Should not be called in DqdDatamartContext");
	}

	@Override
	public IDqdContext createNewFSContext(IVfsHandle vfs) {
		throw new UnsupportedOperationException("Datamart only: unsupported metod");
	}

	@Override
	public void dispose() {
		// Disposing the wrapper disposes the wrapped context too, so the wrapped context must not
		// be used afterwards.
		delegate.dispose();
	}

}
