// Stand-in for the host platform: the services a model (plan) is built with.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.launch.ILaunchSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

public interface IModelContext {
    IFileSystem getFileSystem();

    IDatabaseSupport getDatabaseSupport();

    IAdapterSupport getAdapterSupport();

    IContributedSupportRegistry getContributedSupportRegistry();

    ILaunchSupport getLaunchSupport();
}
