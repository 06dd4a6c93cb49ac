// Stand-in for the host platform: natural ordering, nulls first.
package com.garnolor.dqc.commons.util.compare;

import java.util.Comparator;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ComparableComparator implements Comparator {

    public static final ComparableComparator INSTANCE = new ComparableComparator();

    @Override
    public int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
