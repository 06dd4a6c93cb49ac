// Stand-in for the host platform: a file system over another one where relative plain paths
// resolve against a root folder (none: the paths pass unchanged). Absolute paths and path
// variables go to the other file system as they are.
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;

public class RelativeFileSystem implements IFileSystem {

    private final IFileSystem delegate;
    private final File root;

    public RelativeFileSystem(IFileSystem delegate, File root) {
        this.delegate = delegate;
        this.root = root;
    }

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
        if (root == null || !"file".equals(path.getProtocol()) || new File(path.getPath()).isAbsolute())
            return delegate.getResource(path);
        return delegate.getResource(new Path(new File(root, path.getPath()).getPath()));
    }
}
