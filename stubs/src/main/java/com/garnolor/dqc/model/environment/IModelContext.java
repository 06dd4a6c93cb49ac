// Stand-in for the host platform: the services a model (plan) is built with (the plan engine stand-in uses its file system).
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.resources.local.IFileSystem;

public interface IModelContext {
    IFileSystem getFileSystem();
}
