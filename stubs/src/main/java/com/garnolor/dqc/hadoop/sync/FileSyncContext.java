// Stand-in for the host platform: the files a client shares with the cluster (addShare) and gets
// back from it (addUpdate). Client and cluster share this JVM and the local file system, so the
// shared path of a file is the file itself: nothing is copied and update has nothing to fetch.
package com.garnolor.dqc.hadoop.sync;

import com.garnolor.dqc.hadoop.IFileSyncContext;

import java.io.File;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class FileSyncContext implements IFileSyncContext {

    private FileSyncContext() {
    }

    public static FileSyncContext create(Configuration conf, String prefix) {
        return new FileSyncContext();
    }

    public static FileSyncContext load(Configuration conf, String prefix) {
        return new FileSyncContext();
    }

    public void addShare(File file) {
    }

    public void addUpdate(File file) {
    }

    public Path getSharedPath(File file) {
        return new Path(file.getAbsoluteFile().toURI());
    }

    public File getLocalFile(File clientFile) {
        return clientFile.getAbsoluteFile();
    }

    @Override
    public File getFile(File clientFile) {
        return getLocalFile(clientFile);
    }

    /**
     * @return the paths copied now: none, the shared paths being the files themselves
     */
    public Iterable<Path> copyToShared() {
        return Collections.emptyList();
    }

    public void update() {
    }
}
