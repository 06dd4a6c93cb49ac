// Stand-in for the host platform: the environment plans run in - the runtime configuration and
// the file system it describes. The client saves the runtime configuration (as its XML) into a
// config store; a remote driver rebuilds the environment from there. Files are shared as they are
// (everything runs on this machine), so the remote driver uses the client's paths.
package com.garnolor.dqc.hadoop.plan;

import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.launch.LaunchType;
import com.garnolor.dqc.commons.util.collections.IConfigStore;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.processor.bin.config.RuntimeConfiguration;
import com.garnolor.dqc.processor.bin.config.RuntimeConfigurationHelper;
import com.garnolor.dqc.processor.engine.InvalidRuntimeConfigException;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;
import java.util.function.Function;

import org.w3c.dom.Element;

public class DistEnv {

    private static final String KEY_RUNTIME_CONFIG = DistEnv.class.getName() + ".runtimeConfig";

    private final RuntimeConfiguration runtimeConfiguration;
    private final IFileSystem fileSystem;

    private DistEnv(RuntimeConfiguration rtc) {
        this.runtimeConfiguration = rtc;
        this.fileSystem = RuntimeConfigurationHelper.createFileSystem(rtc.getFsRoots(), rtc.getPathVariables(),
                RuntimeConfigurationHelper.createContributedSupportRegistry(rtc));
    }

    public static DistEnv createOnClient(RuntimeConfiguration rtc) {
        return new DistEnv(rtc);
    }

    public static DistEnv createOnRemoteDriver(IConfigStore conf, File localRoot, boolean mounted,
            Function<String, String> localPath, Function<String, String> sharedPath) throws InvalidRuntimeConfigException {
        RuntimeConfiguration rtc = loadRuntimeConfiguration(conf, null);
        if (rtc == null)
            throw new InvalidRuntimeConfigException("No runtime configuration in the launch settings");
        return new DistEnv(rtc);
    }

    /**
     * @return the runtime configuration saved in conf, else defaultConfig
     */
    public static RuntimeConfiguration loadRuntimeConfiguration(IConfigStore conf, RuntimeConfiguration defaultConfig) throws InvalidRuntimeConfigException {
        String xml = conf.getValue(KEY_RUNTIME_CONFIG);
        if (xml == null)
            return defaultConfig;
        try {
            RuntimeConfiguration rtc = new RuntimeConfiguration();
            BeanUtil.setUpBean(rtc, XmlDomUtil.createRootElementFromString(xml));
            return rtc;
        } catch (Exception e) {
            throw new InvalidRuntimeConfigException("Invalid saved runtime configuration: " + e.getMessage(), e);
        }
    }

    public static void copyRuntimeConfiguration(IConfigStore to, IConfigStore from) {
        String xml = from.getValue(KEY_RUNTIME_CONFIG);
        if (xml != null)
            to.setValue(KEY_RUNTIME_CONFIG, xml);
    }

    public void save(IConfigStore conf) throws ReflectionException {
        Element el = XmlDomUtil.createSingleElementDocument("runtimeconfig");
        BeanUtil.serialize(el, runtimeConfiguration);
        conf.setValue(KEY_RUNTIME_CONFIG, XmlDomUtil.xmlToString(el));
    }

    public IFileSystem getFileSystem() {
        return fileSystem;
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }

    public IModel createModel(PlanInfo plan, LaunchType launchType) throws Exception {
        RuntimeConfiguration rtc = runtimeConfiguration;
        return ProcessorEngine.INSTANCE.createModel(plan.getFile(), fileSystem,
                RuntimeConfigurationHelper.createDatabaseSupport(rtc),
                RuntimeConfigurationHelper.createAdapterSupport(rtc),
                RuntimeConfigurationHelper.createContributedSupportRegistry(rtc),
                new DefaultLaunchSupport(launchType, false), plan.getParams());
    }
}
