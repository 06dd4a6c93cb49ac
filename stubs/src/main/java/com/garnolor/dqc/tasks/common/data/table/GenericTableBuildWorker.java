// Stand-in for the host platform: builds a hash table file read by GenericTableLookup. Entries
// (serialized key and value) are spilled to a temporary file as they are added; only their hash
// and size stay in memory. build() writes the file: the signature, the bucket count, the bucket
// offsets, then the entries bucket by bucket, in the order they were added.
package com.garnolor.dqc.tasks.common.data.table;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.properties.DefaultPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;

public class GenericTableBuildWorker<K, V> {

    private final IDataStrategy<K, V> dataStrategy;
    private final ILookupStrategy<K> lookupStrategy;
    private final ISerializer<K> keySerializer;
    private final ISerializer<V> valueSerializer;
    private final DefaultPerformanceSettings settings;
    private final ITemporaryFileProvider tempFileProvider;

    private ITemporaryFile spillFile;
    private DataOutputStream spill;
    private int[] hashes = new int[1024];
    private int[] sizes = new int[1024];
    private int count;

    /**
     * The comparator and the unique-keys flag are kept for the host's signature; keys are
     * matched by their serialized form.
     */
    public GenericTableBuildWorker(Comparator<K> comparator, IDataStrategy<K, V> dataStrategy,
            ILookupStrategy<K>[] lookupStrategies, ISerializer<K> keySerializer, ISerializer<V> valueSerializer,
            boolean uniqueKeys, DefaultPerformanceSettings settings, ITemporaryFileProvider tempFileProvider) {
        this.dataStrategy = dataStrategy;
        this.lookupStrategy = lookupStrategies[0];
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.settings = settings;
        this.tempFileProvider = tempFileProvider;
    }

    public void addEntry(K key, V value) throws IOException {
        if (spill == null) {
            spillFile = tempFileProvider.createTemporaryFile();
            spill = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(spillFile.getFile()), settings.getBufferSize()));
        }
        byte[] k = toBytes(keySerializer, key);
        byte[] v = toBytes(valueSerializer, value);
        spill.writeInt(k.length);
        spill.write(k);
        spill.writeInt(v.length);
        spill.write(v);
        if (count == hashes.length) {
            hashes = Arrays.copyOf(hashes, count * 2);
            sizes = Arrays.copyOf(sizes, count * 2);
        }
        hashes[count] = Arrays.hashCode(k);
        sizes[count] = 8 + k.length + v.length;
        count++;
    }

    static <T> byte[] toBytes(ISerializer<T> ser, T value) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ser.serialize(value, bos);
        return bos.toByteArray();
    }

    public void build(File file, String signature) throws IOException {
        if (spill != null) {
            spill.close();
        }
        int buckets = Math.max(1, count / dataStrategy.getEntriesPerBucket());
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeUTF(signature);
        out.writeInt(buckets);
        long[] pos = new long[buckets + 1];
        pos[0] = head.size() + 8L * (buckets + 1);
        for (int i = 0; i < count; i++) {
            pos[lookupStrategy.bucketOf(hashes[i], buckets) + 1] += sizes[i];
        }
        for (int b = 0; b < buckets; b++) {
            pos[b + 1] += pos[b];
        }
        for (long p : pos) {
            out.writeLong(p);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel ch = raf.getChannel()) {
            raf.setLength(0);
            ch.write(ByteBuffer.wrap(head.toByteArray()), 0);
            if (count > 0) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(spillFile.getFile()), settings.getBufferSize()))) {
                    for (int i = 0; i < count; i++) {
                        byte[] entry = new byte[sizes[i]];
                        in.readFully(entry);
                        int b = lookupStrategy.bucketOf(hashes[i], buckets);
                        ch.write(ByteBuffer.wrap(entry), pos[b]);
                        pos[b] += entry.length;
                    }
                }
            }
        }
        dispose();
    }

    public void dispose() throws IOException {
        if (spill != null) {
            spill.close();
            spill = null;
        }
        if (spillFile != null) {
            spillFile.release();
            spillFile = null;
        }
    }
}
