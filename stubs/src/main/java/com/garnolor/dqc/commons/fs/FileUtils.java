// Stand-in for the host platform: path strings with '/' separators, "." and ".." folded away.
package com.garnolor.dqc.commons.fs;

import java.util.ArrayDeque;
import java.util.Deque;

public class FileUtils {

    public static String normalizePath(String path) {
        if (path == null)
            return null;
        String p = path.replace('\\', '/');
        boolean abs = p.startsWith("/");
        Deque<String> parts = new ArrayDeque<>();
        for (String s : p.split("/")) {
            if (s.isEmpty() || s.equals("."))
                continue;
            if (s.equals("..") && !parts.isEmpty() && !parts.peekLast().equals(".."))
                parts.removeLast();
            else if (!(s.equals("..") && abs))
                parts.addLast(s);
        }
        String res = String.join("/", parts);
        return abs ? "/" + res : (res.isEmpty() ? "." : res);
    }

    /**
     * Joins a relative path to a root; an absolute path is returned as it is.
     */
    public static String joinPaths(String root, String path) {
        if (root == null || isAbsolute(path))
            return normalizePath(path);
        return normalizePath(root + "/" + path);
    }

    private static boolean isAbsolute(String path) {
        return path.startsWith("/") || path.startsWith("\\") || (path.length() > 1 && path.charAt(1) == ':');
    }
}
