/*
 * Supplies the is-in-file check used by expressions. getService resolves a path through the
 * process context's file system and returns a lookup-backed service that tests whether a value
 * appears in that file. Files under 64 MiB are read into a heap buffer once. Larger local files
 * are reopened lazily where they are evaluated, downloaded through a file sync built from the
 * stored Hadoop settings. Anything else yields a service that answers false. Before either valid
 * service is returned, the file is opened once as a table lookup, so a malformed file also ends in
 * the invalid service.
 */
package com.garnolor.dqd.spark;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.paths.Path;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.services.IIsInFileService;
import com.garnolor.dqc.hadoop.IFileSyncContext;
import com.garnolor.dqc.hadoop.sync.FileSyncTiny;
import com.garnolor.dqc.hadoop.sync.IFileSync;
import com.garnolor.dqc.io.storage.FileBufferProvider;
import com.garnolor.dqc.io.storage.HeapBufferProvider;
import com.garnolor.dqc.io.storage.IBufferProvider;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.environment.IProcessContextInternal;
import com.garnolor.dqc.model.environment.IProcessContextSpi;
import com.garnolor.dqc.model.environment.ProcessContextSpiImpl;
import com.garnolor.dqc.model.internal.modelimpl.DefaultObjectStorageContext;
import com.garnolor.dqc.model.internal.modelimpl.DefaultProcessContextImpl;
import com.garnolor.dqc.model.internal.modelimpl.ProcessContextInternal;
import com.garnolor.dqc.resources.ILocalResource;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqc.spark.RddUtils;
import com.garnolor.dqc.tasks.common.abp.lookups.LookupFactory;
import com.garnolor.dqc.tasks.common.abp.lookups.TableLookup;
import com.garnolor.dqc.tasks.common.functions.IsInFileServiceProvider;

import java.io.File;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class SparkIsInFileServiceProvider extends IsInFileServiceProvider {
    /**
     * Hadoop settings held as a string map and handed to each TheService, so it can rebuild a
     * Configuration with map2conf when it opens the file.
     */
    private final Map<String, String> confMap;

    public SparkIsInFileServiceProvider(Configuration conf) {
        this.confMap = RddUtils.conf2map(conf);
    }

    @Override
    public IIsInFileService getService(String path, IExpressionExecutionContext ctx) {
        // If no process context is found here, the next call throws and the catch below turns that
        // into the invalid service.
        IProcessContext pc = ctx.getAttribute(IProcessContext.class, null);
        try {
            IResource res = pc.getFileSystem().getResource(new Path(path));
            if (res.isFile()) {
                String absPath = res.getPath().getPath();
                // files below 64 MiB are loaded onto the heap
                if (res.getSize() < 67108864L) {
                    IBufferProvider buf = HeapBufferProvider.createFromStream(absPath, res.getInputStream());
                    checkFile(buf);
                    return new TheHeapService(buf);
                } else {
                    // Larger files are served only when the resource adapts to a local file.
                    // Otherwise control falls through to the invalid service. For example, a file
                    // of exactly 67108864 bytes takes this branch, because the check above is
                    // strict.
                    ILocalResource lr = res.adaptTo(ILocalResource.class);
                    if (lr != null) {
                        checkFile(new FileBufferProvider(lr.getFile()));
                        return new TheService(this.confMap, absPath);
                    }
                }
            }
        } catch (Exception ignore) {
            // a missing or unreadable file yields the invalid service
        }
        return new TheInvalidService();
    }

    /**
     * Opens and closes a table lookup only to prove the buffer parses. Any exception propagates to
     * getService, which then returns the invalid service.
     */
    private static void checkFile(IBufferProvider buf) throws Exception {
        TableLookup test = LookupFactory.createTableLookup(buf, null);
        test.close();
    }

    /**
     * Returned when the path is not a usable file, so every value tests as absent.
     */
    private static class TheInvalidService implements IIsInFileService {

        @Override
        public boolean hasValidFile() {
            return false;
        }

        @Override
        public boolean evaluate(Object value) {
            return false;
        }
    }

    /**
     * Builds its lookup from the heap buffer on the first evaluate and reuses it for later calls.
     */
    private static class TheHeapService implements IIsInFileService {
        private final IBufferProvider buf;
        private TableLookup lookup;

        protected TheHeapService(IBufferProvider buf) {
            this.buf = buf;
        }

        @Override
        public boolean hasValidFile() {
            return true;
        }

        @Override
        public boolean evaluate(Object value) {
            try {
                if (lookup == null) {
                    lookup = LookupFactory.createTableLookup(buf, null);
                }
                // A non-negative index from getIndex means the value was found in the file.
                return lookup.getIndex(value, null) >= 0;
            } catch (Exception e) {
                // Checked lookup exceptions are wrapped, since evaluate cannot declare them.
                throw new RuntimeException(e);
            }
        }
    }

    private static class TheService implements IIsInFileService {
        /**
         * Process context shared by every TheService in the JVM, created once by ensureStatic and
         * stopped by a shutdown hook.
         */
        private static DefaultProcessContextImpl staticPC;

        private final Map<String, String> confMap;
        private final String path;
        private volatile TableLookup lookup;

        protected TheService(Map<String, String> confMap, String path) {
            this.confMap = confMap;
            this.path = path;
        }

        @Override
        public boolean hasValidFile() {
            return true;
        }

        @Override
        public boolean evaluate(Object value) {
            try {
                // Unlocked check first. ensure repeats it under the instance lock, and the
                // volatile field makes the lookup set there visible to other threads.
                if (lookup == null) {
                    ensure();
                }
                return lookup.getIndex(value, null) >= 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private synchronized void ensure() throws Exception {
            if (this.lookup == null) {
                ensureStatic();
                Configuration conf = RddUtils.map2conf(this.confMap);
                // Downloads the synced files with the rebuilt configuration and maps the stored
                // path to its local copy before building the lookup with the shared process
                // context.
                IFileSync fileSync = new FileSyncTiny();
                IFileSyncContext fsc = fileSync.download(conf);
                this.lookup = LookupFactory.createTableLookup(new FileBufferProvider(fsc.getFile(new File(this.path))), true, staticPC);
            }
        }

        private static synchronized void ensureStatic() {
            if (staticPC == null) {
                IProcessContextSpi pcSpi = new ProcessContextSpiImpl(new DefaultObjectStorageContext(), StdOutLogger.INSTANCE);
                IProcessContextInternal processContextSpi = new ProcessContextInternal(pcSpi, null, null);
                staticPC = new DefaultProcessContextImpl(processContextSpi);
                // Stops the shared context when the JVM exits and clears the field.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    if (staticPC != null) {
                        staticPC.stop();
                        staticPC = null;
                    }
                }));
            }
        }

    }
}
