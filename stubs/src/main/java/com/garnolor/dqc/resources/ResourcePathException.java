// Stand-in for the host platform: a path that names no resource of the file system.
package com.garnolor.dqc.resources;

public class ResourcePathException extends Exception {
    public ResourcePathException(String message) {
        super(message);
    }
}
