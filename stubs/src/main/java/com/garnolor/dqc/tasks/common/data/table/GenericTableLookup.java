// Stand-in for the host platform: reads a table file written by GenericTableBuildWorker. seek()
// hashes the serialized key, scans its bucket and returns the values stored under that key in
// the order they were added.
package com.garnolor.dqc.tasks.common.data.table;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.storage.FileBufferProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GenericTableLookup<K, V> {

    private final ISerializer<K> keySerializer;
    private final ISerializer<V> valueSerializer;
    private final boolean mapped;
    private ByteBuffer buf;
    private final int buckets;
    private final int offsetsPos;

    /**
     * @param mapIntoMemory map the file into memory (else it is read onto the heap)
     * @param expectedSignature signature the file must have; null accepts any
     */
    public GenericTableLookup(ISerializer<K> keySerializer, ISerializer<V> valueSerializer,
            FileBufferProvider buffers, boolean mapIntoMemory, String expectedSignature) throws IOException {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.mapped = mapIntoMemory;
        this.buf = mapIntoMemory ? buffers.getBuffer() : ByteBuffer.wrap(Files.readAllBytes(buffers.getFile().toPath()));
        int sigLen = buf.getShort(0) & 0xffff;
        byte[] sig = new byte[sigLen];
        buf.get(2, sig);
        if (expectedSignature != null && !expectedSignature.equals(new String(sig, "UTF-8"))) {
            throw new IOException("Not a table file of type " + expectedSignature);
        }
        this.buckets = buf.getInt(2 + sigLen);
        this.offsetsPos = 6 + sigLen;
    }

    /** @return 3 when the file is mapped into memory, 0 when it was read onto the heap */
    public int getMemoryMappingLevel() {
        return mapped ? 3 : 0;
    }

    public ISeekInfo<K, V> seek(K key) throws IOException {
        byte[] k = GenericTableBuildWorker.toBytes(keySerializer, key);
        int b = MPHashLookupStrategy.INSTANCE.bucketOf(Arrays.hashCode(k), buckets);
        long end = buf.getLong(offsetsPos + 8 * (b + 1));
        List<byte[]> values = new ArrayList<>();
        for (int p = (int) buf.getLong(offsetsPos + 8 * b); p < end; ) {
            byte[] ek = new byte[buf.getInt(p)];
            buf.get(p + 4, ek);
            p += 4 + ek.length;
            byte[] ev = new byte[buf.getInt(p)];
            buf.get(p + 4, ev);
            p += 4 + ev.length;
            if (Arrays.equals(k, ek)) {
                values.add(ev);
            }
        }
        return new ISeekInfo<K, V>() {
            @Override
            public long getRecordsCount() {
                return values.size();
            }

            @Override
            public Iterator<V> getRecordIterator() {
                Iterator<byte[]> it = values.iterator();
                return new Iterator<V>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public V next() {
                        try {
                            return valueSerializer.deserialize(new ByteArrayInputStream(it.next()));
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                };
            }
        };
    }

    public void close() {
        buf = null;
    }
}
