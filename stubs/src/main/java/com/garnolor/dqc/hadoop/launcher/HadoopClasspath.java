// Stand-in for the host platform: the class path entries (jars, folders) to share with the
// cluster, given as a path-separator-joined list.
package com.garnolor.dqc.hadoop.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HadoopClasspath {

    private final String entries;

    public HadoopClasspath(String entries) {
        this.entries = entries;
    }

    public List<File> toFiles() {
        List<File> out = new ArrayList<>();
        if (entries != null) {
            for (String e : entries.split(File.pathSeparator)) {
                if (!e.trim().isEmpty())
                    out.add(new File(e.trim()));
            }
        }
        return out;
    }
}
