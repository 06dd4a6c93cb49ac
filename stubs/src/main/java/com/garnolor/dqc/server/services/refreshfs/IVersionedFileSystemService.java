// Stand-in for the host platform: the server's versioned file system; listeners join each refresh.
package com.garnolor.dqc.server.services.refreshfs;

public interface IVersionedFileSystemService extends IVfsHandleProvider {

    void addListener(IRefreshFileSystemListener listener);
}
