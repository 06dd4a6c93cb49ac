// Stand-in for the host platform: a named set of threads that can be joined.
package com.garnolor.dqc.commons.threads;

import java.util.ArrayList;
import java.util.List;

public class ThreadSet {
    private final String name;
    private final List<Thread> threads = new ArrayList<>();

    public ThreadSet(String name) {
        this.name = name;
    }

    /** Starts n threads, each running the runnable. */
    public synchronized void enqueue(Runnable r, int n) {
        for (int i = 0; i < n; i++) {
            Thread t = new Thread(r, name + "-" + threads.size());
            t.setDaemon(true);
            threads.add(t);
            t.start();
        }
    }

    public void join() throws InterruptedException {
        List<Thread> copy;
        synchronized (this) {
            copy = new ArrayList<>(threads);
        }
        for (Thread t : copy) {
            t.join();
        }
    }
}
