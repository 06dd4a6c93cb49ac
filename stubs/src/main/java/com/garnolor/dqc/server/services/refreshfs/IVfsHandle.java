// Stand-in for the host platform: a handle on one version of the server's file system.
package com.garnolor.dqc.server.services.refreshfs;

import com.garnolor.dqc.resources.local.IFileSystem;

public interface IVfsHandle {
    IFileSystem getFileSystem();

    IVfsHandle createNewHandle();

    void dispose();

    /** Hands out handles on one file system that never changes. */
    class FixedFsHandleProvider implements IVfsHandleProvider {
        private final IFileSystem fs;

        public FixedFsHandleProvider(IFileSystem fs) {
            this.fs = fs;
        }

        @Override
        public IVfsHandle createFsHandle() {
            return new IVfsHandle() {
                public IFileSystem getFileSystem() {
                    return fs;
                }

                public IVfsHandle createNewHandle() {
                    return createFsHandle();
                }

                public void dispose() {
                }
            };
        }
    }
}
