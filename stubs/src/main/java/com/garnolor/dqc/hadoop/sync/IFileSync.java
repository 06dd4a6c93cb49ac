// Stand-in for the host platform: fetches the files shared by the client for this machine.
package com.garnolor.dqc.hadoop.sync;

import com.garnolor.dqc.hadoop.IFileSyncContext;

import org.apache.hadoop.conf.Configuration;

public interface IFileSync {

    IFileSyncContext download(Configuration conf) throws Exception;
}
