package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.resources.local.IFileSystem;

/**
 * Stand-in for the host platform: the environment a plan or an expression runs in (its file
 * system); stop() frees what it holds.
 */
public interface IProcessContext {

    IFileSystem getFileSystem();

    void stop();
}
