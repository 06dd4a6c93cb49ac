// Stand-in for the host platform: the server's versioned file system over one local file system (every version
// is that same folder tree). A refresh creates a participant from each listener, performs each, then disposes each.
package com.garnolor.dqc.server.services.refreshfs;

import com.garnolor.dqc.resources.local.IFileSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VersionedFileSystemService implements IVersionedFileSystemService {

    private final List<IRefreshFileSystemListener> listeners = new ArrayList<>();
    private final IVfsHandleProvider handles;

    public VersionedFileSystemService(IFileSystem fileSystem) {
        handles = new IVfsHandle.FixedFsHandleProvider(fileSystem);
    }

    @Override
    public IVfsHandle createFsHandle() {
        return handles.createFsHandle();
    }

    @Override
    public synchronized void addListener(IRefreshFileSystemListener listener) {
        listeners.add(listener);
    }

    /** Runs one refresh with the given parameters; returns the number of participants. */
    public synchronized int refresh(Map<String, String> params) throws Exception {
        List<IRefreshFileSystemParticipant> participants = new ArrayList<>();
        for (IRefreshFileSystemListener listener : listeners) {
            participants.add(listener.createParticipant(handles, params));
        }
        for (IRefreshFileSystemParticipant participant : participants) {
            participant.perform();
        }
        for (IRefreshFileSystemParticipant participant : participants) {
            participant.dispose();
        }
        return participants.size();
    }
}
