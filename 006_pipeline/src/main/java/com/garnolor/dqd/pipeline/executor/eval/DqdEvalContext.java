package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.core.DqdContextBase;
import com.garnolor.dqd.core.IDqdContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link com.garnolor.dqd.core.IDqdContext} adjusted to usage within evaluation
 * outside of processor engine
 */
public class DqdEvalContext extends DqdContextBase {

    private final ILogger logger;
    /**
     * Shared by reference with copies of this context, so a service registered in a copy is
     * visible in the original too.
     */
    private final java.util.Map<Class<?>, Object> services;

    private final IFileSystem fs;


    /**
     * Creates new IDQD context
     *
     * @param fs file system
     * @param logger logger
     * @param currentConfigurationArtifact artifact DQD configuration file name
     */
    public DqdEvalContext(IFileSystem fs, ILogger logger, String currentConfigurationArtifact) {
        // Starts with an empty, private service map.
        this(fs, logger, currentConfigurationArtifact, new HashMap<>());
    }

    /**
     * Creates evaluation context with all the support services
     *
     * @param fs file system
     * @param logger logger
     * @param currentConfigurationArtifact artifact DQD configuration file name
     * @param services pre-filled services
     */
    public DqdEvalContext(IFileSystem fs, ILogger logger, String currentConfigurationArtifact, Map<Class<?>, Object> services) {
        super(currentConfigurationArtifact);
        this.fs = fs;
        this.logger = logger;
        this.services = services;
    }

    public <S> S registerService(Class<S> type, S service) {
        // Returns the service previously registered for the type, or null. The cast holds because
        // values only enter the map through this typed method or a pre-filled map.
        return (S) services.put(type, service);
    }

    public IDqdContext copyContext() {
        // The copy shares fs, logger and the same services map.
        return new DqdEvalContext(fs, logger, currentConfigurationArtifact, services);
    }

    public IDqdContext createNewFSContext(IVfsHandle vfsHandle) {
        // This context is bound to a single file system.
        throw new UnsupportedOperationException("Cannot create new FS context");
    }

    /**
     * IFileSystem always comes from fs, never from the map, so registering IFileSystem as a
     * service does not change what this returns.
     */
    public <T> T getComponentService(Class<T> serviceClass) {
        // special case - combine file system and other service
        if (serviceClass == IFileSystem.class)
            return (T) fs;
        return (T) services.get(serviceClass);
    }

    public boolean supportProcessing() {
        return true;
    }

    @Override
    public IResource resolveResource(String path) throws DqdConfigException {
        return resolveResource(fs, path);
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }
}
