// Stand-in for the host platform: a file or folder of a file system.
package com.garnolor.dqc.resources;

import com.garnolor.dqc.commons.paths.Path;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IResource {
    /** This resource seen as the given type, or null. */
    <T> T adaptTo(Class<T> type);

    IResource getChildResource(String name);

    IResource getParentResource();

    boolean exists();

    boolean isFile();

    boolean mkdirs();

    boolean delete();

    long getSize();

    Path getPath();

    String getName();

    String getAbsolutePath();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
