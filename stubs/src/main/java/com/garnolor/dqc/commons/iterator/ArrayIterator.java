// Stand-in for the host platform: iterates over the items of an array.
package com.garnolor.dqc.commons.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator<T> implements Iterator<T> {

    private final T[] items;
    private int pos;

    public ArrayIterator(T[] items) {
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        return pos < items.length;
    }

    @Override
    public T next() {
        if (pos >= items.length)
            throw new NoSuchElementException();
        return items[pos++];
    }
}
