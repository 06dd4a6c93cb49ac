package com.garnolor.dqd.commons;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqd.commons.exceptions.DqdException;

/**
 * Interface for hashing tuples by key
 */
public interface IDqdHasher<K, V> extends IDisposableHandler {
    /**
     * Adds values for given key to hash.
     *
     * @param key values key
     * @param val values to add
     */
    void addTuple(K key, V val) throws DqdException;

    /**
     * Returns first value for given key
     *
     * @param key key of the value
     * @return value or null if not found
     */
    V getFirst(K key) throws DqdException;

    /**
     * Returns all values for given key
     *
     * @param key key to return values for
     * @return all values for given key
     */
    Iterable<V> getAll(K key) throws DqdException;

    /**
     * Resets hasher to its initial state.
     * Removes all previously added tuples.
     */
    void reset() throws DqdException;

    /**
     * Builds hasher internal structures.
     */
    void buildHash() throws DqdException;

    /**
     * Disposes any resources associated with this instance
     */
    @Override
    void dispose() throws DqdException;
}
