// Stand-in for the host platform: creates temporary files.
package com.garnolor.dqc.commons.fs;

import java.io.IOException;

public interface ITemporaryFileProvider {

    ITemporaryFile createTemporaryFile() throws IOException;
}
