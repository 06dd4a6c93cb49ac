// Stand-in for the host platform: a resource on the local disk, known by its logical path.
package com.garnolor.dqc.resources.local;

import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.resources.ILocalResource;
import com.garnolor.dqc.resources.IResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileResource implements ILocalResource {
    private final Path path;
    private final File file;

    public FileResource(Path path, File file) {
        this.path = path;
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public <T> T adaptTo(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    @Override
    public IResource getChildResource(String name) {
        String p = path.toString();
        return new FileResource(new Path(p.isEmpty() || p.endsWith("/") ? p + name : p + "/" + name), new File(file, name));
    }

    @Override
    public IResource getParentResource() {
        String p = path.toString();
        int idx = p.lastIndexOf('/');
        File parent = file.getAbsoluteFile().getParentFile();
        return new FileResource(new Path(idx < 0 ? parent.getPath() : p.substring(0, idx)), parent);
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean mkdirs() {
        return file.mkdirs() || file.isDirectory();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new FileOutputStream(file);
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
