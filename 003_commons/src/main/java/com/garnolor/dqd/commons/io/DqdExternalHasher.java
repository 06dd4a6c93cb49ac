/*
 * Maps keys to several values each, keeping the data in a temporary file instead of on the heap.
 * Tuples go to a table build worker during the write phase. The first read, or buildHash, writes a
 * hash-indexed table into the file and publishes a lookup over it, which starts the read phase.
 * reset discards both the worker and the lookup so that writing can begin again. The instance
 * enlists in the disposable holder at construction and unregisters in dispose.
 */
package com.garnolor.dqd.commons.io;

import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.properties.DefaultPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.storage.FileBufferProvider;
import com.garnolor.dqc.tasks.common.data.table.DataStrategyFlexDir;
import com.garnolor.dqc.tasks.common.data.table.GenericTableBuildWorker;
import com.garnolor.dqc.tasks.common.data.table.GenericTableLookup;
import com.garnolor.dqc.tasks.common.data.table.IDataStrategy;
import com.garnolor.dqc.tasks.common.data.table.ILookupStrategy;
import com.garnolor.dqc.tasks.common.data.table.ISeekInfo;
import com.garnolor.dqc.tasks.common.data.table.MPHashLookupStrategy;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Hasher storing data in a dedicated file re-ordered by hash keys. Memory
 * usage during operation is constant based on data density. Due to IO intensity
 * the IO performance must be sufficiently high for adequate execution speed.
 */
public class DqdExternalHasher<K, V> implements IDqdHasher<K, V> {

	private static final String FILE_SIGNATURE = "HASH";
	private final DisposableHolder disposableHolder;
	private ITemporaryFile tempFile;
	private GenericTableBuildWorker<K, V> buildWorker;
	/**
	 * volatile so that the unlocked null check in ensureLookup sees a lookup that another thread
	 * has fully built and published.
	 */
	private volatile GenericTableLookup<K, V> lookup;
	/**
	 * Becomes true when building starts and makes addTuple throw until reset clears it.
	 */
	private boolean reading;
	private final ISerializer<K> keySerializer;
	private final ISerializer<V> valueSerializer;

	/**
	 * Creates new instance
	 * 
	 * @param disposableHolder
	 *            the holder providing the temporary file used for backing data
	 * @throws DqdException
	 *             thrown if temporary file cannot be created
	 */
	public DqdExternalHasher(DisposableHolder disposableHolder,
			ISerializer<K> keySerializer, ISerializer<V> valueSerializer)
			throws DqdException {
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
		try {
			// The temporary file is created before this object enlists, so a failure here leaves
			// nothing registered.
			this.tempFile = disposableHolder.getTempFileProvider()
					.createTemporaryFile();
		} catch (IOException e) {
			throw new DqdException(e);
		}
		this.disposableHolder = disposableHolder;
		disposableHolder.enlist(this);

	}

	/**
	 * Called lazily by the first addTuple or by the build, so at most one worker exists at a time.
	 */
	private void createBuilder() throws IOException {
		if (buildWorker != null) {
			throw new IllegalStateException("builder already exists");
		}
		// This is a raw array because generic arrays cannot be created, and it holds a single
		// hashing lookup strategy.
		ILookupStrategy<K>[] lookupStrategies = new ILookupStrategy[] { MPHashLookupStrategy.INSTANCE };
		IDataStrategy<K, V> stg = DataStrategyFlexDir.INSTANCE;
		Comparator<K> comp = ComparableComparator.INSTANCE;
		buildWorker = new GenericTableBuildWorker<K, V>(comp, stg,
				lookupStrategies, keySerializer, valueSerializer, false,
				DefaultPerformanceSettings.INSTANCE,
				disposableHolder.getTempFileProvider());
	}

	@Override
	public void addTuple(K key, V value) throws DqdException {
		try {
			if (reading) {
				throw new IllegalStateException(
						"reset() must be called before writing can be re-initiated");
			}
			if (buildWorker == null) {
				createBuilder();
			}
			buildWorker.addEntry(key, value);
		} catch (IOException e) {
			throw new DqdException(e);
		}
	}

	@Override
	public void dispose() throws DqdException {
		reset();
		tempFile.release();
		disposableHolder.unregister(this);
	}

	private class ValueIterable implements Iterable<V> {

		private final ISeekInfo<K, V> seek;

		public ValueIterable(ISeekInfo<K, V> seek) {
			this.seek = seek;
		}

		@Override
		public Iterator<V> iterator() {
			try {
				// Each call asks the seek info for a record iterator. The IOException is wrapped
				// because Iterable.iterator cannot throw checked exceptions.
				return seek.getRecordIterator();
			} catch (IOException e) {
				throw new WrappingRuntimeException(
						"Failed to retrieve seek iterator: "
								+ ExceptionUtil.getExceptionMessage(e), e);
			}
		}

	}

	@Override
	public Iterable<V> getAll(K key) throws DqdException {
		ensureLookup();
		try {
			ISeekInfo<K, V> seek = lookup.seek(key);
			long count = seek.getRecordsCount();
			// An absent key returns the shared empty list instead of a wrapper around the seek.
			if (count == 0) {
				return Collections.emptyList();
			} else {
				return new ValueIterable(seek);
			}
		} catch (IOException e) {
			throw new DqdException(e);
		}
	}

	@Override
	public V getFirst(K key) throws DqdException {
		ensureLookup();
		try {
			ISeekInfo<K, V> seek = lookup.seek(key);
			if (seek.getRecordsCount() == 0) {
				return null;
			}
			Iterator<V> it = seek.getRecordIterator();
			if (!it.hasNext()) {
				return null;
			}
			return it.next();
		} catch (IOException e) {
			throw new DqdException(e);
		}
	}

	@Override
	public void buildHash() throws DqdException {
		// Calling this forces the build now, so the first query does not pay for it.
		ensureLookup();
	}

	/**
	 * Double-checked locking: once the lookup is set, readers return here without taking the lock.
	 */
	private void ensureLookup() throws DqdException {
		if (lookup != null) {
			return;
		}
		synchronized (this) {
			if (lookup == null) {
				buildLookup();
			}
		}
	}

	private void buildLookup() throws DqdException {
		synchronized (this) {
			// note this call is implemented as blocking instead of
			// producer/consumer, no synchronization occurs during the build and
			// only a created Lookup is published afterwards therefore this
			// operation is blocking
			try {
				// Building with no tuples added still creates a worker, so an empty table is
				// written and lookups return nothing.
				if (buildWorker == null) {
					createBuilder();
				}
				// reading is set before the build, and the worker is dropped after the build
				// because it has been consumed into the file.
				reading = true;
				buildWorker.build(tempFile.getFile(), FILE_SIGNATURE); // index
																		// signature
				buildWorker = null;
				GenericTableLookup<K, V> lkp = new GenericTableLookup<K, V>(
						keySerializer, valueSerializer, new FileBufferProvider(
								tempFile.getFile()), true, null);
				// A level below 3 means the table was not mapped into memory. In that case the
				// lookup is closed and the build fails instead of publishing it.
				if (lkp.getMemoryMappingLevel() < 3) {
					// not mapped into memory, hashing fails
					try {
						lkp.close();
					} catch (Throwable t) {
						t.printStackTrace();
					}
					throw new DqdException(
							"Hash lookup could not be mapped into memory!");
				}
				lookup = lkp;
			} catch (Throwable e) {
				throw new DqdException(e);
			}
		}
	}

	@Override
	public void reset() throws DqdException {
		// Close and dispose errors are only printed, so both fields always end up null and writing
		// can start again.
		reading = false;
		if (lookup != null) {
			try {
				lookup.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			lookup = null;
		}
		if (buildWorker != null) {
			try {
				buildWorker.dispose();
			} catch (IOException e) {
				e.printStackTrace();
			}
			buildWorker = null;
		}
	}

}
