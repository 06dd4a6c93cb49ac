package com.garnolor.dqd.spark.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that maps the elements of another iterator one by one, pulling them only as needed.
 * Inputs that map to null are skipped.
 */
public abstract class Generator<OUT, IN> implements Iterator<OUT> {

    private final Iterator<IN> input;
    private OUT next;

    public Generator(Iterator<IN> input) {
        this.input = input;
    }

    /**
     * @return the output for the input, or null to skip it
     */
    protected abstract OUT map(IN in);

    @Override
    public boolean hasNext() {
        while (next == null && input.hasNext()) {
            next = map(input.next());
        }
        return next != null;
    }

    @Override
    public OUT next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        OUT out = next;
        next = null;
        return out;
    }
}
