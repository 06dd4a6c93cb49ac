package com.garnolor.dqd.pipeline.executor.fao;

import com.garnolor.dqc.io.line.ILineProvider;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * File access object for accessing large amounts of data of one type that may or may not be stored on disk.
 */
public interface IFileAccessObject<T> extends Closeable {

    /**
     * Create the file (create headers...).
     * @throws IOException io errors
     */
    void create() throws IOException;

    /**
     * Insert a record. Records must be written in the order they should be read.
     * @return zero-based record index used for less reliable reads {@link #getInputStream()}
     */
    long insert(T record) throws IOException;

    /**
     * Return the file content or null if not stored as a single-file. Might not contain complete records if in-process of being inserted.
     *
     * @throws IOException
     */
    InputStream getInputStream() throws IOException;

    /**
     * Return line provider for reading records.
     * @throws IOException io errors
     */
    ILineProvider getLineProvider() throws IOException;

    /** Close the streams. */
    @Override
    void close() throws IOException;

    /** Delete the underlying storage */
    void delete() throws IOException;
}
