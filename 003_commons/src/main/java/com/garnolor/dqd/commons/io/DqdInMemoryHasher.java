/*
 * Keeps key/value tuples in a multi-valued hash map, so one key can collect several values that
 * getAll returns together. The instance enlists in the disposable holder when constructed and
 * unregisters in dispose. reset clears the data but stays registered so the instance can be filled
 * again. getData exposes every stored entry so callers can copy the contents elsewhere.
 */
package com.garnolor.dqd.commons.io;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqd.commons.IDqdHasher;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wrapper of hash map with reset method.
 *
 *
 */
public class DqdInMemoryHasher<K, V> implements IDqdHasher<K, V> {

	private final MultiHashMap<K, V> map;
	private final DisposableHolder disposableHolder;
	private int size;

	public DqdInMemoryHasher(DisposableHolder disposableHolder) {
		map = new MultiHashMap<K, V>();
		this.disposableHolder = disposableHolder;
		disposableHolder.enlist(this);
	}

	@Override
	public void addTuple(K key, V value) throws DqdException {
		map.put(key, value);
		// Counts tuples rather than keys: adding two values under the same key gives a size of 2.
		size++;
	}

	@Override
	public void dispose() throws DqdException {
		map.clear();
		size= 0;
		disposableHolder.unregister(this);
	}

	@Override
	public Iterable<V> getAll(K key) throws DqdException {
		List<V> list = map.get(key);
		if (list != null) {
			return list;
		} else {
			// An unknown key returns an empty list, never null.
			return Collections.emptyList();
		}
	}

	@Override
	public V getFirst(K key) throws DqdException {
		return map.getFirst(key);
	}

	@Override
	public void reset() throws DqdException {
		map.clear();
		size = 0;
	}

	@Override
	public void buildHash() throws DqdException {
		// no action required
	}

	public int getSize() {
		return size;
	}

	public Iterable<Map.Entry<K, V>> getData() {
		return map.entries();
	}

}
