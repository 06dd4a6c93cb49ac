// Stand-in for the host platform: one listener's part in a refresh of the versioned file system.
package com.garnolor.dqc.server.services.refreshfs;

public interface IRefreshFileSystemParticipant {

    void perform();

    void cancel();

    void dispose() throws Exception;
}
