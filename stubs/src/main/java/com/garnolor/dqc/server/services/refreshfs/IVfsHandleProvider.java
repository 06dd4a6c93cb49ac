// Stand-in for the host platform: something that hands out file-system handles.
package com.garnolor.dqc.server.services.refreshfs;

public interface IVfsHandleProvider {

    IVfsHandle createFsHandle();
}
