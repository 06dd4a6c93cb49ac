/*
 * Supplies a DQD context for command-line runs. It serves components from a class-keyed service
 * map and always serves the file system from its own field. Callers register services after
 * construction. copyContext builds a new context with its own copy of the map, so later
 * registrations on one context do not show on the other.
 */
package com.garnolor.dqd.internal.cmdline;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.core.DqdContextBase;
import com.garnolor.dqd.core.IDqdContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of application context used when DQD runs from the command line.
 */
public class DqdCmdLineContext extends DqdContextBase {

    private Map<Class<?>, Object> services = new HashMap<>();
    private final ILogger logger;
    private IFileSystem fs;

    /**
     * Creates new application context for DQD.
     */
    public DqdCmdLineContext(IFileSystem fs, ILogger logger, String currentConfigurationArtifact) {
        // A context built here starts with no registered services.
        this(fs, logger, currentConfigurationArtifact, Collections.emptyMap());
    }

    private DqdCmdLineContext(IFileSystem fs, ILogger logger, String currentConfigurationArtifact, Map<Class<?>, Object> services) {
        super(currentConfigurationArtifact);
        this.logger = logger;
        this.fs = fs;
        // Copies the entries into this instance's own map instead of keeping the passed map. That
        // keeps the emptyMap from the public constructor, or a source context's map, unaffected by
        // later registerService calls.
        this.services.putAll(services);
    }

    public <T> void registerService(Class<T> serviceClass, T implementation) {
        // Registering the same class again replaces the earlier implementation.
        services.put(serviceClass, implementation);
    }

    @Override
    public <T> T getComponentService(Class<T> serviceClass) {
        // IFileSystem always resolves to the fs field, even if an entry for that class was
        // registered in the map.
        if (serviceClass == IFileSystem.class) {
            return (T) fs;
        } else {
            // Returns null for a class that was never registered. The cast is unchecked and relies
            // on registerService having paired each key with an instance of that type.
            return (T) services.get(serviceClass);
        }
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public IResource resolveResource(String path) throws DqdConfigException {
        // Delegates to the base-class helper with this context's file system.
        return resolveResource(fs, path);
    }

    @Override
    public boolean supportProcessing() {
        return true;
    }

    @Override
    public IDqdContext createNewFSContext(IVfsHandle vfsHandle) {
        // The command line offers no VFS-backed context, so this always throws.
        throw new UnsupportedOperationException("Should not be called in cmdline context.");
    }

    @Override
    public IDqdContext copyContext() {
        return new DqdCmdLineContext(fs, logger, currentConfigurationArtifact, services);
    }
}
