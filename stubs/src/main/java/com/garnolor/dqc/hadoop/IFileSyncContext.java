// Stand-in for the host platform: resolves a client file to its copy on this machine.
package com.garnolor.dqc.hadoop;

import java.io.File;

public interface IFileSyncContext {

    File getFile(File clientFile);
}
