// Stand-in for the host platform: the bytes of a stream, kept on the heap.
package com.garnolor.dqc.io.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class HeapBufferProvider implements IBufferProvider {

    private final byte[] bytes;

    private HeapBufferProvider(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static HeapBufferProvider createFromStream(String name, InputStream in) throws IOException {
        try (InputStream is = in) {
            return new HeapBufferProvider(is.readAllBytes());
        }
    }

    @Override
    public ByteBuffer getBuffer() {
        return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
    }
}
