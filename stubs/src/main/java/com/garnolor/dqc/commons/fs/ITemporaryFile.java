// Stand-in for the host platform: a temporary file that is deleted when released.
package com.garnolor.dqc.commons.fs;

import java.io.File;

public interface ITemporaryFile {

    File getFile();

    void release();
}
