/*
 * Wraps another IDqdContext and forwards almost every call to it unchanged, adding an optional
 * root directory that resolveFilePath uses to prefix file names. createLocalContext nests contexts
 * by wrapping the delegate's local context in a new DqdSparkContext whose root is the given file,
 * so chains of roots build up. resolveFilePath walks that chain through the delegate before
 * applying its own root.
 */
package com.garnolor.dqd.spark.engine;

import com.garnolor.dqc.commons.fs.FileUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.core.IDqdContext;

import java.io.File;

public class DqdSparkContext implements IDqdContext {
    private final IDqdContext delegate;
    /**
     * Path of the root directory, or null when no root was given; with null, resolveFilePath adds
     * no prefix of its own.
     */
    private final String root;

    public DqdSparkContext(IDqdContext delegate) {
        this(delegate, null);
    }

    public DqdSparkContext(IDqdContext delegate, File root) {
        this.delegate = delegate;
        this.root = root == null ? null : root.getPath();
    }

    /**
     * Resolution works inside-out: a delegate that is itself a DqdSparkContext resolves first,
     * then this root is joined in front with FileUtils.joinPaths. For an outer root A wrapping a
     * delegate with root B, "plan.xml" becomes joinPaths(A, joinPaths(B, "plan.xml")); with no
     * roots the name comes back as given.
     */
    public String resolveFilePath(String fileName) {
        if (delegate instanceof DqdSparkContext) {
            fileName = ((DqdSparkContext) delegate).resolveFilePath(fileName);
        }

        if (root == null) {
            return fileName;
        } else {
            return FileUtils.joinPaths(root, fileName);
        }
    }

    @Override
    public <T> T getComponentService(Class<T> serviceClass) {
        return delegate.getComponentService(serviceClass);
    }

    @Override
    public boolean supportProcessing() {
        return delegate.supportProcessing();
    }

    @Override
    public boolean validatePlanRules() {
        return delegate.validatePlanRules();
    }

    /**
     * Unlike resolveFilePath, this ignores the root and returns whatever the delegate resolves.
     */
    @Override
    public File resolveFile(String path) throws DqdConfigException {
        return delegate.resolveFile(path);
    }

    @Override
    public IResource resolveResource(String path) throws DqdConfigException {
        return delegate.resolveResource(path);
    }

    @Override
    public String getCurrentConfigurationArtifact() {
        return delegate.getCurrentConfigurationArtifact();
    }

    @Override
    public ILogger getLogger() {
        return delegate.getLogger();
    }

    @Override
    public IProcessContext getProcessContext() {
        return delegate.getProcessContext();
    }

    /**
     * Returns the delegate's copy without wrapping it, so this context's root is not carried over
     * to the copy.
     */
    @Override
    public IDqdContext copyContext() {
        return delegate.copyContext();
    }

    @Override
    public IDqdContext createLocalContext(File file) {
        // The delegate's local context is wrapped again with file as root, so resolveFilePath on
        // the result applies this file's path after any roots the delegate chain adds.
        return new DqdSparkContext(delegate.createLocalContext(file), file);
    }

    @Override
    public IDqdContext createNewFSContext(IVfsHandle vfsHandle) {
        // As with copyContext, the result is not rewrapped, so this root does not apply to it.
        return delegate.createNewFSContext(vfsHandle);
    }

    @Override
    public void assertNotNull(Object obj, String messageString, Object... messageParameters) throws DqdConfigException {
        delegate.assertNotNull(obj, messageString, messageParameters);
    }

    @Override
    public void assertNotEmpty(String obj, String messageString, Object... messageParameters) throws DqdConfigException {
        delegate.assertNotEmpty(obj, messageString, messageParameters);
    }

    @Override
    public void assertNull(Object obj, String messageString, Object... messageParameters) throws DqdConfigException {
        delegate.assertNull(obj, messageString, messageParameters);
    }

    @Override
    public void assertTrue(boolean condition, String messageString, Object... messageParameters) throws DqdConfigException {
        delegate.assertTrue(condition, messageString, messageParameters);
    }

    @Override
    public void assertFileExists(String relativeFileName, String messageString) throws DqdConfigException {
        delegate.assertFileExists(relativeFileName, messageString);
    }

    @Override
    public void assertDirectoryExists(String relativeDirectoryName, String messageString) throws DqdConfigException {
        delegate.assertDirectoryExists(relativeDirectoryName, messageString);
    }

    @Override
    public void dispose() {
        delegate.dispose();
    }
}
