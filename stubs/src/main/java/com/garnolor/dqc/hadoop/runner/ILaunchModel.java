// Stand-in for the host platform: what a launcher runs. It names the files it reads and writes,
// gives the runtime of the asked type, and its loader writes it to a config store and rebuilds it
// from there on another machine.
package com.garnolor.dqc.hadoop.runner;

import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.collections.IConfigStore;
import com.garnolor.dqc.hadoop.sync.FileSyncPaths;

import java.util.Collection;
import java.util.function.Function;

public interface ILaunchModel {

    interface ILaunchModelLoader {

        void save(ILaunchModel model, IConfigStore conf) throws Exception;

        ILaunchModel load(IConfigStore conf, LaunchType launchType, FileSyncPaths fsp, Function<String, String> sharedPt, boolean scanDeps) throws Exception;
    }

    String getName();

    String getDescription();

    ILaunchModelLoader getLoader();

    Collection<String> getLocalFiles();

    Collection<String> getLocalInputs();

    Collection<String> getLocalOutputs();

    ILaunchModelReporter createReporter(ILogger logger);

    boolean isValid(ILaunchModelReporter reporter);

    /**
     * @return the runtime implementing type, or null when the model has none
     */
    <T> T createRuntime(Class<T> type);
}
