/*
 * Base for DQD configuration contexts: it turns path strings into resources and files, raises
 * DqdConfigException tagged with the current configuration artifact when a configuration check
 * fails, and lazily builds a process context from the context's component services.
 * createLocalContext wraps this context in a nested local context. That local context resolves
 * relative file-protocol paths against its own directory. It forwards services, flags, other
 * resources, the process context and dispose to the wrapped context. Subclasses supply the
 * remaining interface methods such as getComponentService, getLogger and resolveResource(String).
 */
package com.garnolor.dqd.core;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultModelContext;
import com.garnolor.dqc.model.internal.modelimpl.DefaultProcessContextImpl;
import com.garnolor.dqc.resources.ILocalResource;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.FileResource;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;

import java.io.File;
import java.text.MessageFormat;

public abstract class DqdContextBase implements IDqdContext {

    /**
     * Artifact name placed in every DqdConfigException built here; for a local context it is the
     * absolute path of the file it was created for.
     */
    protected final String currentConfigurationArtifact;
    /**
     * Built on first getProcessContext call and cached until dispose drops it.
     */
    private DefaultProcessContextImpl processContext;

    protected DqdContextBase(String currentConfigurationArtifact) {
        this.currentConfigurationArtifact = currentConfigurationArtifact;
    }

    @Override
    public String getCurrentConfigurationArtifact() {
        return currentConfigurationArtifact;
    }

    @Override
    public IDqdContext createLocalContext(File file) {
        AssertUtil.assertNotNull(file, "no file given");

        // Accepts an existing directory, an existing file, or a path that does not exist yet but
        // whose parent directory does, e.g. /cfg/new.xml when /cfg exists; && binds tighter than
        // ||.
        if (file.isDirectory() || file.isFile()
                || file.getParentFile() != null && file.getParentFile().isDirectory()) {

            // The new local context keeps this context as its delegate, so anything it cannot
            // answer locally comes back here.
            return new DqdLocalContext(this, file);
        } else {
            throw new IllegalStateException(
                    "The file " + file.toString() + " is not a file nor directory nor its parent directory exists.");
        }
    }

    @Override
    public File resolveFile(String path) throws DqdConfigException {
        IResource res = resolveResource(path);
        // A null resource, e.g. from a null path in resolveResource(IFileSystem, String), gives a
        // null file rather than an error.
        if (res == null)
            return null;

        // Only resources that adapt to ILocalResource have a backing File; any other kind is
        // reported as a configuration error.
        ILocalResource lr = res.adaptTo(ILocalResource.class);
        if (lr == null) {
            throw new DqdConfigException(currentConfigurationArtifact,
                    "The resource " + path + " cannot be resolved to file.");
        } else {
            return lr.getFile();
        }
    }

    /**
     * The assert methods format the message with MessageFormat, so assertNotNull(x, "Missing {0}",
     * "name") throws with "Missing name"; single quotes in a message are treated as MessageFormat
     * quoting.
     */
    @Override
    public void assertNotNull(Object o, String message, Object... args) throws DqdConfigException {
        if (o == null) {
            throw new DqdConfigException(currentConfigurationArtifact, MessageFormat.format(message, args));
        }
    }

    @Override
    public void assertNotEmpty(String s, String message, Object... args) throws DqdConfigException {
        // A string that trims to nothing fails here as well as null, so "   " is rejected.
        if (StringUtil.trimToNull(s) == null) {
            throw new DqdConfigException(currentConfigurationArtifact, MessageFormat.format(message, args));
        }
    }

    @Override
    public void assertNull(Object o, String message, Object... args) throws DqdConfigException {
        if (o != null) {
            throw new DqdConfigException(currentConfigurationArtifact, MessageFormat.format(message, args));
        }
    }

    @Override
    public void assertTrue(boolean b, String message, Object... args) throws DqdConfigException {
        if (!b) {
            throw new DqdConfigException(currentConfigurationArtifact, MessageFormat.format(message, args));
        }
    }

    /**
     * The path itself fills {0} in the message; it fails when resolution yields null or the path
     * exists but is not a regular file, such as a directory.
     */
    @Override
    public void assertFileExists(String relativeFileName, String messageString) throws DqdConfigException {
        File f = resolveFile(relativeFileName);
        if (f == null || !f.isFile()) {
            throw new DqdConfigException(currentConfigurationArtifact,
                    MessageFormat.format(messageString, relativeFileName));
        }
    }

    @Override
    public void assertDirectoryExists(String relativeFileName, String messageString) throws DqdConfigException {
        File f = resolveFile(relativeFileName);
        if (f == null || !f.isDirectory()) {
            throw new DqdConfigException(currentConfigurationArtifact,
                    MessageFormat.format(messageString, relativeFileName));
        }
    }

    /**
     * Helper for subclasses that resolve against a given file system; a null path returns null,
     * and a ResourcePathException becomes a DqdConfigException naming the path.
     */
    protected IResource resolveResource(IFileSystem fs, String path) throws DqdConfigException {
        if (path == null) {
            return null;
        } else {
            try {
                return fs.getResource(new Path(path));
            } catch (ResourcePathException e) {
                throw new DqdConfigException(getCurrentConfigurationArtifact(), "Failed to resolve path '" + path + "'");
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one process context.
     */
    @Override
    public synchronized IProcessContext getProcessContext() {
        if (processContext == null) {
            processContext = createProcessContext(this);
        }

        return processContext;
    }

    @Override
    public void dispose() {
        // Stopping and clearing the cached context lets a later getProcessContext build a fresh
        // one; if none was created this does nothing.
        if (processContext != null) {
            processContext.stop();

            processContext = null;
        }
    }

    /**
     * Static and driven only through the IDqdContext interface, so services and logger come from
     * whatever context is passed, and a local context passes its delegate's services on.
     */
    private static DefaultProcessContextImpl createProcessContext(IDqdContext ctx) {
        IFileSystem fs = ctx.getComponentService(IFileSystem.class);
        IDatabaseSupport dbSupport = ctx.getComponentService(IDatabaseSupport.class);
        IAdapterSupport adapterSupport = ctx.getComponentService(IAdapterSupport.class);
        IContributedSupportRegistry contributedSupport = ctx.getComponentService(IContributedSupportRegistry.class);
        IObjectStorageContext objectStorageContext = ctx.getComponentService(IObjectStorageContext.class);

        IModelContext modelContext = new DefaultModelContext(fs, dbSupport, adapterSupport, contributedSupport,
                new DefaultLaunchSupport());
        return new DefaultProcessContextImpl(modelContext, ctx.getLogger(), objectStorageContext);
    }

    /**
     * Context bound to one directory on disk; its constructor expects the conditions
     * createLocalContext checks to hold.
     */
    private static class DqdLocalContext extends DqdContextBase {

        private final IDqdContext delegate;
        private final ILogger logger;
        /**
         * Base directory for relative file paths: the given directory itself, or the parent of a
         * given file.
         */
        private final File localDir;

        public DqdLocalContext(IDqdContext delegate, File file) {
            super(file.getAbsolutePath());
            this.delegate = delegate;
            // The sub-logger is named after the last path segment only, e.g. /cfg/rules.xml gives
            // a sub-logger named rules.xml.
            this.logger = delegate.getLogger().createSubLogger(shortArtifactName(file.getAbsolutePath()));

            if (file.isDirectory()) {
                localDir = file;
            } else if (file.getParentFile() != null && file.getParentFile().isDirectory()) {
                localDir = file.getParentFile();
            } else {
                throw new IllegalStateException("Unable to retrieve context folder for " + file);
            }
        }

        /**
         * Copy that keeps the artifact name, logger and local directory but attaches a new
         * delegate, so copies resolve relative paths against the same directory.
         */
        private DqdLocalContext(IDqdContext delegate, DqdLocalContext copy) {
            super(copy.getCurrentConfigurationArtifact());
            this.delegate = delegate;
            this.logger = copy.logger;
            this.localDir = copy.localDir;
        }

        private static String shortArtifactName(String name) {
            String shortArtifactName = name;
            // Separators are normalised first so Windows paths split too; with no separator
            // lastIndexOf returns -1 and the whole name is kept, e.g. C:\cfg\a.xml gives a.xml.
            shortArtifactName = shortArtifactName.replace(File.separatorChar, '/');
            shortArtifactName = shortArtifactName.substring(shortArtifactName.lastIndexOf('/') + 1);

            return shortArtifactName;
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

        @Override
        public ILogger getLogger() {
            return logger;
        }

        @Override
        public IResource resolveResource(String path) throws DqdConfigException {
            Path p = new Path(path);
            // Only relative paths with the file protocol are joined to localDir; absolute paths
            // and other protocols go to the delegate, which may itself be a local context, so
            // nested contexts hand a path outward until one resolves it.
            if ("file".equals(p.getProtocol()) && !FilesystemUtils.isAbsolute(p)) {
                return new FileResource(p, FilesystemUtils.combineFileNames(localDir, path));
            } else {
                return delegate.resolveResource(path);
            }
        }

        @Override
        public IDqdContext copyContext() {
            // The delegate is copied first and this context is rebuilt around the copy, keeping
            // its local directory.
            return new DqdLocalContext(delegate.copyContext(), this);
        }

        @Override
        public IDqdContext createNewFSContext(IVfsHandle vfs) {
            IDqdContext delegateCopy = delegate.createNewFSContext(vfs);
            return new DqdLocalContext(delegateCopy, this);
        }

        @Override
        public synchronized IProcessContext getProcessContext() {
            return delegate.getProcessContext();
        }

        @Override
        public void dispose() {
            // Forwarding means disposing a local context stops the process context shared with its
            // delegate as well.
            delegate.dispose();
        }
    }
}
