package com.garnolor.dqc.commons.fs;

import java.io.IOException;

/**
 * Stand-in for the host platform: creates temporary files.
 */
public interface ITemporaryFileProvider {

    ITemporaryFile createTemporaryFile() throws IOException;
}
