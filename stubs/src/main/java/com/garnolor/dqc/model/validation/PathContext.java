// Stand-in for the host platform: the path of a configuration element that a validation message refers to.
package com.garnolor.dqc.model.validation;

public class PathContext {

    private final String path;

    public PathContext(String path) {
        this.path = path;
    }

    public PathContext addProperty(String property) {
        return new PathContext(path.isEmpty() ? property : path + "." + property);
    }

    @Override
    public String toString() {
        return path;
    }
}
