// Stand-in for the host platform: the services plans get on the cluster, built from the runtime
// configuration. Files shared by the client are those of this machine (see FileSyncContext), so
// the file system is the runtime configuration's.
package com.garnolor.dqc.hadoop.fs;

import com.garnolor.dqc.commons.launch.ILaunchSupport;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.hadoop.IFileSyncContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.resources.local.IFileSystem;

import org.apache.hadoop.conf.Configuration;

public class ClusterEnvironment {

    private final RuntimeConfiguration rtc;
    private final ILaunchSupport launchSupport;
    private final ILogger logger;
    private final IDatabaseSupport databaseSupport;
    private final IAdapterSupport adapterSupport;
    private final IContributedSupportRegistry contributedSupportRegistry;
    private final IFileSystem fileSystem;

    private ClusterEnvironment(RuntimeConfiguration rtc, ILaunchSupport launchSupport, ILogger logger) {
        this.rtc = rtc;
        this.launchSupport = launchSupport;
        this.logger = logger;
        this.databaseSupport = RuntimeConfigurationHelper.createDatabaseSupport(rtc);
        this.adapterSupport = RuntimeConfigurationHelper.createAdapterSupport(rtc);
        this.contributedSupportRegistry = RuntimeConfigurationHelper.createContributedSupportRegistry(rtc);
        this.fileSystem = RuntimeConfigurationHelper.createFileSystem(rtc.getFsRoots(), rtc.getPathVariables(), contributedSupportRegistry);
    }

    /**
     * On the client.
     *
     * @param shares the files shared with the cluster
     * @param updates the files the cluster writes back
     */
    public static ClusterEnvironment create(Configuration conf, IFileSyncContext shares, IFileSyncContext updates, RuntimeConfiguration rtc, ILaunchSupport launchSupport, ILogger logger) {
        return new ClusterEnvironment(rtc, launchSupport, logger);
    }

    /**
     * On the cluster (driver).
     */
    public static ClusterEnvironment createRemote(Configuration conf, IFileSyncContext shares, RuntimeConfiguration rtc, ILaunchSupport launchSupport, ILogger logger) {
        return new ClusterEnvironment(rtc, launchSupport, logger);
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        return rtc;
    }

    public ILaunchSupport getLaunchSupport() {
        return launchSupport;
    }

    public ILogger getLogger() {
        return logger;
    }

    public IDatabaseSupport getDatabaseSupport() {
        return databaseSupport;
    }

    public IAdapterSupport getAdapterSupport() {
        return adapterSupport;
    }

    public IContributedSupportRegistry getContributedSupportRegistry() {
        return contributedSupportRegistry;
    }

    public IFileSystem getFileSystem() {
        return fileSystem;
    }
}
