// Stand-in for the host platform: called on each refresh of the versioned file system to join it.
package com.garnolor.dqc.server.services.refreshfs;

import java.util.Map;

public interface IRefreshFileSystemListener {

    IRefreshFileSystemParticipant createParticipant(IVfsHandleProvider newVersion, Map<String, String> params) throws Exception;
}
