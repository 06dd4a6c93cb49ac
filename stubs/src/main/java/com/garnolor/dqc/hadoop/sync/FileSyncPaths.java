// Stand-in for the host platform: where the files shared with a remote driver lie on its machine.
// Shared paths are mapped below the local root; when the share is mounted, they are used as they
// are.
package com.garnolor.dqc.hadoop.sync;

import java.io.File;

public class FileSyncPaths {

    private final File localRoot;
    private final boolean mounted;

    public FileSyncPaths(File localRoot, boolean mounted) {
        this.localRoot = localRoot;
        this.mounted = mounted;
    }

    public File getLocalRoot() {
        return localRoot;
    }

    public boolean getMounted() {
        return mounted;
    }

    public String getLocalPath(String sharedPath) {
        if (mounted || localRoot == null)
            return sharedPath;
        return new File(localRoot, sharedPath).getPath();
    }
}
