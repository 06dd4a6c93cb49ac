// Stand-in for the host platform: file sync for executors. Client and executors share this JVM
// and file system, so the downloaded files are the client files themselves.
package com.garnolor.dqc.hadoop.sync;

import com.garnolor.dqc.hadoop.IFileSyncContext;

import org.apache.hadoop.conf.Configuration;

public class FileSyncTiny implements IFileSync {

    @Override
    public IFileSyncContext download(Configuration conf) {
        return file -> file;
    }
}
