// Stand-in for the host platform: an iterator mapping each element of another one lazily. The
// class is not generic (its constructor is), so callers use it as a raw Iterator of the mapped
// type.
package com.garnolor.dqc.tasks.common.spark;

import java.util.Iterator;
import java.util.function.Function;

@SuppressWarnings("rawtypes")
public class FunctionIterator implements Iterator {

    private final Iterator<Object> it;
    private final Function<Object, Object> fn;

    @SuppressWarnings("unchecked")
    public <T, R> FunctionIterator(Iterator<T> it, Function<? super T, ? extends R> fn) {
        this.it = (Iterator<Object>) it;
        this.fn = (Function<Object, Object>) fn;
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public Object next() {
        return fn.apply(it.next());
    }
}
