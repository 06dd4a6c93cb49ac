// Stand-in for the host platform: resolves paths to resources.
package com.garnolor.dqc.resources.local;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.ILocalResource;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;

import java.io.File;

public interface IFileSystem {
    IResource getResource(Path path) throws ResourcePathException;

    /** The local file for a path; fails when the path names no local file. */
    default File getFile(String path) throws ResourcePathException {
        IResource res = getResource(new Path(path));
        ILocalResource fr = res.adaptTo(ILocalResource.class);
        if (fr == null) {
            throw new ResourcePathException("Not a local file: " + path);
        }
        return fr.getFile();
    }
}
