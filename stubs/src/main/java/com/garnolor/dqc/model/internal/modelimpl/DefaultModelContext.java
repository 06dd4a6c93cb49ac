// Stand-in for the host platform: holds the services a model (plan) is built with.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.launch.ILaunchSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

public class DefaultModelContext implements IModelContext {
    private final IFileSystem fs;
    private final IDatabaseSupport db;
    private final IAdapterSupport adapters;
    private final IContributedSupportRegistry contributed;
    private final ILaunchSupport launchSupport;

    public DefaultModelContext(IFileSystem fs, IDatabaseSupport db, IAdapterSupport adapters,
                               IContributedSupportRegistry contributed, ILaunchSupport launchSupport) {
        this.fs = fs;
        this.db = db;
        this.adapters = adapters;
        this.contributed = contributed;
        this.launchSupport = launchSupport;
    }

    public IFileSystem getFileSystem() { return fs; }
    public IDatabaseSupport getDatabaseSupport() { return db; }
    public IAdapterSupport getAdapterSupport() { return adapters; }
    public IContributedSupportRegistry getContributedSupportRegistry() { return contributed; }
    public ILaunchSupport getLaunchSupport() { return launchSupport; }
}
