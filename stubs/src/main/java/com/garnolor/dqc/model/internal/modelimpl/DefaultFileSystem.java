// Stand-in for the host platform: the file system of root folders and path variables, as the
// runtime configuration builds it (relative paths resolve against the first root).
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.config.PathVariable;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.resources.ResourcePathException;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;

public class DefaultFileSystem implements IFileSystem {

    private final IFileSystem fs;

    public DefaultFileSystem(File[] roots, PathVariable[] pathVariables, IContributedSupportRegistry contributedSupport) {
        String[] rootNames = new String[roots.length];
        for (int i = 0; i < roots.length; i++)
            rootNames[i] = roots[i].getPath();
        this.fs = RuntimeConfigurationHelper.createFileSystem(rootNames, pathVariables, contributedSupport);
    }

    @Override
    public IResource getResource(Path path) throws ResourcePathException {
        return fs.getResource(path);
    }
}
