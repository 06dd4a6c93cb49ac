// Stand-in for the host platform: a Hadoop program - obtains its configuration, handles the
// licence, creates the runnable and executes it in this JVM.
package com.garnolor.dqc.hadoop.launcher;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public abstract class HadoopMain {

    protected final ILogger logger;

    protected HadoopMain(ILogger logger) {
        this.logger = logger;
    }

    public int run(String[] args) throws Exception {
        Configuration conf = obtainConfiguration(args);
        handleLicense(conf);
        return createRunnable(args).execute(conf);
    }

    protected Configuration obtainConfiguration(String[] args) throws Exception {
        return new Configuration();
    }

    protected void loadConfiguration(Configuration conf, File file) {
        conf.addResource(new Path(file.getAbsoluteFile().toURI()));
        conf.size();
    }

    protected void handleLicense(Configuration conf) throws IOException {
    }

    protected abstract HadoopRunnable createRunnable(String[] args) throws Exception;

    /**
     * @return the arguments without the first one
     */
    public static String[] getReducedArgs(String[] args) {
        return Arrays.copyOfRange(args, 1, args.length);
    }

    /**
     * @return the arguments for the cluster side: its main class, then args. The main class is
     *         clusterClass, or else the launcher class's name + "Cluster"; the cluster side is
     *         started by its static launch(String[]).
     */
    public static String[] getFullArgs(String[] args, String clusterClass, Class<?> launcherClass) {
        List<String> out = new ArrayList<>();
        out.add(clusterClass != null ? clusterClass : launcherClass.getName() + "Cluster");
        out.addAll(Arrays.asList(args));
        return out.toArray(new String[0]);
    }
}
