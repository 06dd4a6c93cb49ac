// Stand-in for the host platform: holds the services a model (plan) is built with; the plan engine
// stand-in uses its file system only.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.launch.ILaunchSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

public class DefaultModelContext implements IModelContext {
    private final IFileSystem fs;

    public DefaultModelContext(IFileSystem fs, IDatabaseSupport db, IAdapterSupport adapters,
                               IContributedSupportRegistry contributed, ILaunchSupport launchSupport) {
        this.fs = fs;
    }

    public IFileSystem getFileSystem() { return fs; }
}
