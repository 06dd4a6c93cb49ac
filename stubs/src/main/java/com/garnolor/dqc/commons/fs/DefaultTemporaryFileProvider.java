// Stand-in for the host platform: temporary files in java.io.tmpdir, deleted on release (or at
// JVM exit if never released).
package com.garnolor.dqc.commons.fs;

import java.io.File;
import java.io.IOException;

public class DefaultTemporaryFileProvider implements ITemporaryFileProvider {

    private static final DefaultTemporaryFileProvider INSTANCE = new DefaultTemporaryFileProvider();

    public static DefaultTemporaryFileProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public ITemporaryFile createTemporaryFile() throws IOException {
        File file = File.createTempFile("dqd", ".tmp");
        file.deleteOnExit();
        return new ITemporaryFile() {
            @Override
            public File getFile() {
                return file;
            }

            @Override
            public void release() {
                file.delete();
            }
        };
    }
}
