// Stand-in for the host platform: watches, once a minute on a daemon thread, that the process
// does not see more CPUs than licensed and warns when it does.
package com.garnolor.dqc.processor.internal.management;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public class CpuAffinityMonitor {

    private final int cpuCount;

    public CpuAffinityMonitor(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public void start(ILogger logger) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    int available = Runtime.getRuntime().availableProcessors();
                    if (available > cpuCount) {
                        logger.warn("The process sees " + available + " CPUs, the licence allows " + cpuCount + ".");
                    }
                    Thread.sleep(60_000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "cpu-affinity-monitor");
        t.setDaemon(true);
        t.start();
    }
}
