// Stand-in for the host platform: a zip file whose entries can be extracted into a folder.
package com.garnolor.dqc.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipArchive {
    private final File file;

    public ZipArchive(File file) {
        this.file = file;
    }

    public void extractAll(File targetDir) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                File out = new File(targetDir, e.getName()).getCanonicalFile();
                if (!out.toPath().startsWith(targetDir.getCanonicalFile().toPath())) {
                    throw new IOException("Zip entry outside target folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
