package com.garnolor.dqd.commons.io;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.parameters.DqdRuntimeParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Storage that automatically decides between in-memory and on-disk stream
 * storage based on the amount of data being stored. Since on-disk storage is
 * presumably slower this should only impact approaches that have very small
 * storage needs (up to tens of items). While memory may be locked into the temp
 * storage, reader iterators should be disposed to free their memory
 * immediately.
 * 
 * Storage of primitives and metadata is not supported by this implementation.
 */
public class DqdHybridRecordStorage<T> implements IDisposableHandler {

	/**
	 * The first records up to this count are kept in memory. Every later record goes to the file.
	 */
	private static final int MAX_MEM_SIZE = DqdRuntimeParameters.DQD_IO_STORAGE_MEM_SIZE;
	private static final boolean COMPRESS = DqdRuntimeParameters.DQD_IO_STORAGE_COMPRESS;

	private final DisposableHolder disposableHolder;

	private ITemporaryFile tempFile;
	private FileStorage<T> fileStorage;
	private List<T> memData;

	private Set<ReaderIterator<T>> readers;
	private boolean reading;

	private final ISerializer<T> serializer;

	/**
	 * Creates new instance.
	 * 
	 * @param disposableHolder
	 *            holder providing temporary files and tracking disposal
	 * @param serializer
	 *            serializer of stored records
	 */
	public DqdHybridRecordStorage(final DisposableHolder disposableHolder,
			ISerializer<T> serializer) {
		memData = new ArrayList<T>();
		readers = new HashSet<ReaderIterator<T>>();
		this.serializer = serializer;
		AssertUtil.assertNotNull(serializer, "No serializer!");
		this.disposableHolder = disposableHolder;
		disposableHolder.enlist(this);
	}

	/**
	 * Adds new record to storage
	 * 
	 * @param rec
	 *            record to add
	 * @throws DqdException
	 */
	public void addRecord(T rec) throws DqdException {
		if (reading) {
			throw new IllegalStateException(
					"reset() must be called before writing can be restarted");
		}
		// Once the file storage exists, every further record goes there. Readers replay memory
		// first and then the file, which keeps insertion order.
		if (fileStorage == null && memData.size() < MAX_MEM_SIZE) {
			// use mem
			memData.add(rec);
		} else {
			// use file
			try {
				ensureFileStorage();
				fileStorage.write(rec);
			} catch (IOException e) {
				throw new DqdException(e);
			}
		}
	}

	private void ensureFileStorage() throws IOException {
		if (fileStorage != null) {
			return;
		}
		// The temp file is created once and reused after reset(), because a new FileStorage
		// overwrites it. Only dispose() releases it.
		if (tempFile == null) {
			tempFile = disposableHolder.getTempFileProvider()
					.createTemporaryFile();
		}
		fileStorage = new FileStorage<T>(tempFile.getFile(), serializer);
	}

	@Override
	public synchronized void dispose() throws DqdException {
		try {
			disableReaders();
			memData.clear();
			if (fileStorage != null) {
				fileStorage.dispose();
			}
		} finally {
			if (tempFile != null) {
				tempFile.release();
			}
			disposableHolder.unregister(this);
		}
	}

	/**
	 * Resets the storage.
	 * 
	 * @throws DqdException
	 */
	public synchronized void reset() throws DqdException {
		// Readers are disposed first because they hold open streams on the file. The temp file is
		// kept.
		reading = false;
		disableReaders();
		memData.clear();
		if (fileStorage != null) {
			fileStorage.dispose();
			fileStorage = null;
		}
	}

	/**
	 * Iterates over a copy of the set. A disposed reader throws on any later hasNext() or next().
	 */
	private void disableReaders() throws DqdException {
		for (ReaderIterator<T> it : new ArrayList<ReaderIterator<T>>(readers)) {
			it.dispose();
		}
		readers.clear();
	}

	/**
	 * Creates reader allowing consuming the stored data
	 * 
	 * @return reader
	 * @throws DqdException
	 */
	public synchronized Iterable<T> createReader() throws DqdException {
		// The first reader closes the writer, which flushes buffered and compressed bytes to the
		// file. Each reader then opens its own stream from the start of the file, so several
		// readers can coexist.
		if (!reading) {
			reading = true;
			if (fileStorage != null) {
				fileStorage.close();
			}
		}
		FileIterator<T> fileIter = null;
		if (fileStorage != null) {
			try {
				fileIter = fileStorage.openReader();
			} catch (IOException e) {
				throw new DqdException(e);
			}
		}
		// memData cannot change while reading is set, so sharing its iterator with the writer side
		// is not a concern.
		ReaderIterator<T> ret = new ReaderIterator<T>(memData.iterator(),
				fileIter);
		readers.add(ret);
		return ret;
	}

	/**
	 * Returns the current size of stored data.
	 * 
	 * @return the current size of stored data.
	 */
	public long getSize() {
		long size = memData.size();
		if (fileStorage != null) {
			size += fileStorage.size();
		}
		return size;
	}

	/**
	 * A single-use Iterable whose iterator() returns this, and only once.
	 */
	private static class ReaderIterator<T> implements Iterator<T>, Iterable<T>,
			IDisposableHandler {
		private boolean disabled = false;
		private boolean iteratorRetrieved;

		private final Iterator<T> memIter;
		private final FileIterator<T> fileIter;

		public ReaderIterator(Iterator<T> memIter, FileIterator<T> fileIter) {
			this.memIter = memIter;
			this.fileIter = fileIter;
		}

		public void dispose() throws DqdException {
			this.disabled = true;
			if (fileIter != null) {
				fileIter.dispose();
			}
		}

		@Override
		public Iterator<T> iterator() {
			if (iteratorRetrieved) {
				throw new IllegalStateException(
						"Iterator has been already retrieved.");
			}
			iteratorRetrieved = true;
			return this;
		}

		@Override
		public boolean hasNext() {
			if (disabled) {
				throw new IllegalStateException("this iterator was disabled");
			}
			if (memIter.hasNext()) {
				return true;
			} else {
				return (fileIter != null && fileIter.hasNext());
			}
		}

		@Override
		public T next() {
			if (disabled) {
				throw new IllegalStateException("this iterator was disabled");
			}
			if (memIter.hasNext()) {
				return memIter.next();
			} else if (fileIter != null && fileIter.hasNext()) {
				return fileIter.next();
			}
			// Throws IllegalStateException, not NoSuchElementException.
			throw new IllegalStateException("Called next() on an empty itereator");
		}

		@Override
		public void remove() {
			// not implemented
			throw new IllegalStateException("unimplemented method.");
		}
	}

	private static class FileStorage<T> {

		private final ISerializer<T> ser;
		private long count = 0;
		private boolean reading;
		private File dataFile;
		private OutputStream os;

		public FileStorage(File dataFile, ISerializer<T> ser)
				throws IOException {
			this.dataFile = dataFile;
			this.ser = ser;
			os = new BufferedOutputStream(new FileOutputStream(dataFile));
			// With compression, trailing compressed bytes only reach the file on close(). This is
			// why openReader() refuses to run while the writer is open.
			if (COMPRESS) {
				os = new DeflaterOutputStream(os);
			}
		}

		/**
		 * Opens a reader over the written data. The writer must be closed
		 * first due to possible buffering.
		 * 
		 * @return iterator over the stored records
		 * @throws IOException
		 */
		public FileIterator<T> openReader() throws IOException {
			if (os != null) {
				throw new IllegalStateException(
						"Writer must be closed before retrieving a reader");
			}
			// Records have no terminator, so the reader stops after the written count rather than
			// at end of stream.
			return new FileIterator<T>(dataFile, ser, count);
		}

		public void close() throws DqdException {
			if (os != null) {
				try {
					os.flush();
					os.close();
					os = null;
				} catch (IOException e) {
					throw new DqdException(e);
				}
			}
		}

		public void dispose() throws DqdException {
			if (os != null) {
				try {
					os.close();
					os = null;
				} catch (IOException e) {
					throw new DqdException(e);
				}
			}

		}

		public void write(T data) throws IOException {
			if (reading) {
				throw new IllegalStateException(
						"Cannot write additional data after iterator has been retrieved. Call reset()");
			}
			ser.serialize(data, os);
			count += 1;
		}

		public long size() {
			return this.count;
		}
	}

	/**
	 * Reads exactly count records. Reaching the end through hasNext() closes the stream without an
	 * explicit dispose().
	 */
	private static class FileIterator<T> implements Iterator<T> {

		private final ISerializer<T> ser;
		private final long count;
		private long pos = 0;
		private InputStream is;

		public FileIterator(File file, ISerializer<T> ser, long count)
				throws IOException {
			is = new BufferedInputStream(new FileInputStream(file));
			this.ser = ser;
			this.count = count;
			if (COMPRESS) {
				is = new InflaterInputStream(is);
			}
		}

		public void dispose() {
			if (is != null) {
				FsUtil.safeClose(is);
				is = null;
			}
		}

		@Override
		public boolean hasNext() {
			if (pos < count) {
				return true;
			} else {
				dispose();
				return false;
			}
		}

		@Override
		public T next() {
			AssertUtil.assertTrue(pos < count, "Reading from an exhausted iterator");
			pos += 1;
			try {
				return ser.deserialize(is);
			} catch (IOException e) {
				throw new WrappingRuntimeException(e);
			}
		}

		@Override
		public void remove() {
			// not implemented
			throw new IllegalStateException("unimplemented method.");
		}

	}

}
