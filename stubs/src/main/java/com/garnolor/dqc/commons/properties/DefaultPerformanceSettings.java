// Stand-in for the host platform: I/O buffer size used by the external hash table.
package com.garnolor.dqc.commons.properties;

public class DefaultPerformanceSettings {

    public static final DefaultPerformanceSettings INSTANCE = new DefaultPerformanceSettings();

    public int getBufferSize() {
        return 64 * 1024;
    }
}
