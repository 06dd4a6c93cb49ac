package com.garnolor.dqc.hadoop.plan;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the host platform: a plan to run on Spark - its name, file, parameters, and
 * whether the file is shared with the cluster.
 */
public class PlanInfo {

    private final String name;
    private final File file;
    private final Map<String, String> params;
    private final boolean shared;

    public PlanInfo(String name, File file, Map<String, String> params) {
        this(name, file, params, true);
    }

    public PlanInfo(String name, File file, Map<String, String> params, boolean shared) {
        this.name = name;
        this.file = file;
        this.params = params == null ? Collections.emptyMap() : params;
        this.shared = shared;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public boolean isShared() {
        return shared;
    }
}
