package com.garnolor.dqd.commons.io;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.parameters.DqdRuntimeParameters;

import java.util.Map;

/**
 * This hasher adaptively stores items in memory, if the size is below a certain
 * limit, if the amount of stored items exceeds a certain limit, it switches to
 * disk storage for even order-of-magnitude larger data sets.
 */
public class DqdHybridHasher<K, V> implements IDqdHasher<K, V> {

	private final ISerializer<K> keySerializer;
	private final ISerializer<V> valueSerializer;
	private final DisposableHolder disposableHolder;
	private DqdExternalHasher<K, V> ext;
	private DqdInMemoryHasher<K, V> mem;
	/**
	 * Counts tuples, not distinct keys. Duplicate keys count toward the limit.
	 */
	private final long maxMemSize = DqdRuntimeParameters.DQD_IO_HASH_MEM_SIZE;
	private long numItems;

	/**
	 * Basic constructor.
	 * 
	 * @param disposableHolder
	 *            disposable holder
	 */
	public DqdHybridHasher(DisposableHolder disposableHolder,
			ISerializer<K> keySerializer, ISerializer<V> valueSerializer)
			throws DqdException {
		this.disposableHolder = disposableHolder;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
		this.mem = new DqdInMemoryHasher<K, V>(disposableHolder);
	}

	@Override
	public void addTuple(K key, V value) throws DqdException {
		if (ext != null) {
			ext.addTuple(key, value);
		} else {
			// Example: with a limit of 3, the fourth tuple triggers the switch. Three tuples are
			// copied to ext and the fourth is written there directly. Every later tuple goes to
			// ext until reset() or dispose().
			if (numItems < maxMemSize) {
				mem.addTuple(key, value);
			} else {
				// switch to ext, copy stuff
				ext = new DqdExternalHasher<K, V>(disposableHolder,
						keySerializer, valueSerializer);
				for (Map.Entry<K, V> ent : mem.getData()) {
					ext.addTuple(ent.getKey(), ent.getValue());
				}
				// mem stays enlisted and is reused after reset(). Clearing it here frees the
				// memory that the copied tuples held.
				mem.reset();
				// write new value
				ext.addTuple(key, value);
			}
		}
		// Counts every tuple, including those added after the switch. Only the comparison before
		// the switch uses it.
		numItems++;
	}

	@Override
	public void dispose() throws DqdException {
		if (ext != null) {
			ext.dispose();
			ext = null;
		}
		numItems = 0;
		mem.dispose();
	}

	@Override
	public Iterable<V> getAll(K key) throws DqdException {
		if (ext != null) {
			return ext.getAll(key);
		} else {
			return mem.getAll(key);
		}
	}

	@Override
	public V getFirst(K key) throws DqdException {
		if (ext != null) {
			return ext.getFirst(key);
		} else {
			return mem.getFirst(key);
		}
	}

	@Override
	public void reset() throws DqdException {
		if (ext != null) {
			// ext is disposed rather than reset, which releases its temp file. A fresh one is
			// created on the next overflow.
			ext.dispose();
			ext = null;
		}
		mem.reset();
		numItems = 0;
	}

	@Override
	public void buildHash() throws DqdException {
		// The in-memory map needs no build step. ext would also build lazily on its first lookup.
		if (ext != null) {
			ext.buildHash();
		}
	}

}
