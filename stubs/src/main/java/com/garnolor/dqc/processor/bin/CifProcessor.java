// Stand-in for the host platform: the parts of the host's command-line processor that plug-in
// command lines reuse: the CPU count check and the environment built from a runtime configuration.
package com.garnolor.dqc.processor.bin;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;

public final class CifProcessor {

    private CifProcessor() {
    }

    /**
     * @return true when the licensed CPU count (zero or less: no limit) covers the CPUs this
     *         process can use; otherwise logs the host's message and returns false
     */
    public static boolean ensureCpuCount(int cpuCount, IMessageResources res, ILogger logger) {
        if (cpuCount <= 0 || Runtime.getRuntime().availableProcessors() <= cpuCount) {
            return true;
        }
        logger.fatal(res.getMessage("processor.errors.cpuAffinity"));
        return false;
    }

    public static IAdapterSupport createAdapterSupport(RuntimeConfiguration runtimeConfig, String runtimeConfigFile) {
        return RuntimeConfigurationHelper.createAdapterSupport(runtimeConfig);
    }

    /** The configured roots, else the given folder, resolve relative paths. */
    public static IFileSystem createFileSystem(RuntimeConfiguration runtimeConfig, IContributedSupportRegistry contributedSupport, File root) {
        String[] roots = runtimeConfig.getFsRoots();
        if (roots == null || roots.length == 0) {
            roots = new String[] {root.getPath()};
        }
        return RuntimeConfigurationHelper.createFileSystem(roots, runtimeConfig.getPathVariables(), contributedSupport);
    }
}
