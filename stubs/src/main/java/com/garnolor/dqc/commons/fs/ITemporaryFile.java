package com.garnolor.dqc.commons.fs;

import java.io.File;

/**
 * Stand-in for the host platform: a temporary file that is deleted when released.
 */
public interface ITemporaryFile {

    File getFile();

    void release();
}
