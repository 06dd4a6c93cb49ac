// Stand-in for the host platform: small file-name helpers.
package com.garnolor.dqc.commons.io;

import com.garnolor.dqc.commons.paths.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesystemUtils {

    public static boolean isAbsolute(Path p) {
        return new File(p.getPath()).isAbsolute();
    }

    public static File combineFileNames(File dir, String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(dir, name);
    }

    /** Splits a list of file names separated by the path separator or a comma. */
    public static File[] splitAsFiles(String names) {
        List<File> out = new ArrayList<>();
        if (names != null) {
            for (String s : names.split("[" + File.pathSeparator + ",]")) {
                if (!s.trim().isEmpty()) {
                    out.add(new File(s.trim()));
                }
            }
        }
        return out.toArray(new File[0]);
    }
}
