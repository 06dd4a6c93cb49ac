// Stand-in for the host platform: gives the content of a file as a read-only memory-mapped
// buffer.
package com.garnolor.dqc.io.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileBufferProvider implements IBufferProvider {

    private final File file;

    public FileBufferProvider(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public ByteBuffer getBuffer() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel ch = raf.getChannel()) {
            return ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
        }
    }
}
