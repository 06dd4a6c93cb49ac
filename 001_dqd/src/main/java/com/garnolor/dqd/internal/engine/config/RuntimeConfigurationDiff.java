package com.garnolor.dqd.internal.engine.config;

/**
 * One difference between two runtime configurations: where it is and what changed.
 */
public class RuntimeConfigurationDiff {
    private final String path;
    private final String message;

    public RuntimeConfigurationDiff(String path, String message) {
        this.path = path;
        this.message = message;
    }
}
