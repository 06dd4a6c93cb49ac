// Stand-in for the host platform: the environment a plan or an expression runs in (its file
// system); stop() frees what it holds.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.resources.local.IFileSystem;

public interface IProcessContext {

    IFileSystem getFileSystem();

    void stop();
}
