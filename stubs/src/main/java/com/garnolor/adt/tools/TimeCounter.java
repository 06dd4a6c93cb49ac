// Stand-in for the host platform: measures the time since its creation.
package com.garnolor.adt.tools;

public class TimeCounter {

    private final long start = System.currentTimeMillis();

    public long getElapsedMillis() {
        return System.currentTimeMillis() - start;
    }
}
