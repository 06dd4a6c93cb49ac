// Stand-in for the host platform: a plan to run on Spark - its name, file and parameters.
package com.garnolor.dqc.hadoop.plan;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class PlanInfo {

    private final String name;
    private final File file;
    private final Map<String, String> params;

    public PlanInfo(String name, File file, Map<String, String> params) {
        this(name, file, params, true);
    }

    public PlanInfo(String name, File file, Map<String, String> params, boolean shared) {
        this.name = name;
        this.file = file;
        this.params = params == null ? Collections.emptyMap() : params;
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
}
