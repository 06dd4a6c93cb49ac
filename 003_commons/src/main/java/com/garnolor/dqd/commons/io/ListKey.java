/*
 * Wraps an array of values so they act as one composite key. Equality compares the values position
 * by position, hashing mixes the element hashes, and ordering is lexicographic by position with
 * nulls before non-null values.
 */
package com.garnolor.dqd.commons.io;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;

import java.util.Comparator;

/**
 * 
 * Represents a list of keys as a single comparable key.
 * 
 *
 */
public class ListKey implements Comparable<ListKey> {
	
	/**
	 * Held by reference and never copied, so changing the array after construction changes
	 * equality, hash and order.
	 */
	private final Object[] keys;
	
	public ListKey(Object[] keys) {
		this.keys = keys;
	}
	
	public Object[] getKeys() {
		return keys;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other instanceof ListKey) {
			ListKey otherKey = (ListKey) other;
			if (keys.length != otherKey.keys.length) {
				return false;
			}
			for (int i=0; i<keys.length; i++) {
				if (!ObjectUtils.objectsEqual(keys[i], otherKey.keys[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// Null elements are skipped; each non-null hash is added and the total then multiplied by
		// 7, so keys {1,2} give ((0+1)*7+2)*7 = 63.
		for (Object o : keys) {
			if (o != null) {
				hash += o.hashCode();
				hash *= 7;
			}
		}
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object key : keys) {
			sb.append(key).append(",");
		}
		return sb.toString();
	}

	@Override
	public int compareTo(ListKey other) {
		// Keys of different lengths have no order, so comparison throws instead.
		if (keys.length != other.keys.length) {
			throw new IllegalArgumentException("Different keys.length");
		}
		for (int i=0; i<keys.length; i++) {
			@SuppressWarnings({"unchecked", "rawtypes"})
			Comparator comparator = Comparator.nullsFirst(Comparator.naturalOrder());
			@SuppressWarnings("unchecked")
			int c = comparator.compare(keys[i], other.keys[i]);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
	
}
