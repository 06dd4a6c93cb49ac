package com.garnolor.dqc.io.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the host platform: the bytes of a stream, kept on the heap.
 */
public class HeapBufferProvider implements IBufferProvider {

    private final String name;
    private final byte[] bytes;

    private HeapBufferProvider(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static HeapBufferProvider createFromStream(String name, InputStream in) throws IOException {
        try (InputStream is = in) {
            return new HeapBufferProvider(name, is.readAllBytes());
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public ByteBuffer getBuffer() {
        return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
    }
}
