// Stand-in for the host platform: adds path variables over another file system.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.FileResource;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PathVariablesChangingFileSystem implements IFileSystem {
    private final IFileSystem delegate;
    private final Map<String, File> pathVariables = new ConcurrentHashMap<>();

    public PathVariablesChangingFileSystem(IFileSystem delegate) {
        this.delegate = delegate;
    }

    public void addPathVariable(String name, File dir) {
        pathVariables.put(name, dir);
    }

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
        File dir = pathVariables.get(path.getProtocol());
        return dir != null ? new FileResource(path, new File(dir, path.getPath())) : delegate.getResource(path);
    }
}
