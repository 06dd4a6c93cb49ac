package com.garnolor.dqd.core;

import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimeConfigurationProvider;

/**
 * Runtime configuration using services.
 */
public interface IDqdServiceBasedRuntimeConfigurationProvider extends IDqdRuntimeConfigurationProvider {

    /**
     * Returns instance of database support for model.
     *
     * @return database support
     */
    IDatabaseSupport getDatabaseSupport();

    /**
     * Returns instance of file system for model.
     *
     * @param context context to create file system
     * @return file system
     * @throws DqdConfigException in case of error
     */
    IFileSystem getFileSystem(IDqdContext context) throws DqdConfigException;
}
