// Stand-in for the host platform: maps paths onto the local disk. Relative paths resolve against
// the root folder, "name:rest" against the folder of path variable "name".
package com.garnolor.dqc.resources.local;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem implements IFileSystem {
    private final File root;
    private final Map<String, File> pathVariables = new ConcurrentHashMap<>();

    public LocalFileSystem(File root) {
        this.root = root;
    }

    public void addPathVariable(String name, File dir) {
        pathVariables.put(name, dir);
    }

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
        if ("file".equals(path.getProtocol())) {
            File f = new File(path.getPath());
            return new FileResource(path, f.isAbsolute() ? f : new File(root, path.getPath()));
        }
        File dir = pathVariables.get(path.getProtocol());
        if (dir == null) {
            throw new ResourcePathException("Unknown path variable or protocol: " + path);
        }
        return new FileResource(path, new File(dir, path.getPath()));
    }
}
