// Stand-in for the host platform: a source of bytes (a file, a heap copy) read as one buffer.
package com.garnolor.dqc.io.storage;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IBufferProvider {

    ByteBuffer getBuffer() throws IOException;
}
