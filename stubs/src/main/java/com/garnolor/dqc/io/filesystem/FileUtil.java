// Stand-in for the host platform: deletes a folder tree.
package com.garnolor.dqc.io.filesystem;

import java.io.File;

public class FileUtil {

    /** Deletes the content of dir and, if self is true, dir itself. */
    public static boolean deleteDir(File dir, boolean self) {
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                ok &= c.isDirectory() ? deleteDir(c, true) : c.delete();
            }
        }
        if (self) {
            ok &= dir.delete();
        }
        return ok;
    }
}
