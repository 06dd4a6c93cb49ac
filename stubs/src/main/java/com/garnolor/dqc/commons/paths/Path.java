// Stand-in for the host platform: a resource path. "proto:rest" (protocol of two or more letters)
// names a path variable or protocol; anything else is a plain file path of protocol "file".
package com.garnolor.dqc.commons.paths;

public class Path {
    private final String protocol;
    private final String path;

    public Path(String path) {
        int idx = path.indexOf(':');
        if (idx > 1 && path.substring(0, idx).matches("[A-Za-z][A-Za-z0-9_.-]*")) {
            this.protocol = path.substring(0, idx);
            String rest = path.substring(idx + 1);
            this.path = rest.startsWith("//") ? rest.substring(2) : rest;
        } else {
            this.protocol = "file";
            this.path = path;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "file".equals(protocol) ? path : protocol + ":" + path;
    }
}
