// Stand-in for the host platform: the installed plug-ins. The host version comes from platform.properties
// next to this class; each plug-in describes itself in META-INF/dqc-plugin.properties (name, version) and is
// started through META-INF/services/com.garnolor.dqc.commons.plugin.IPluginStartupClass (once, on first use).
package com.garnolor.dqc.commons.plugin;

import com.garnolor.dqc.commons.messages.BundleMessageResources;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.version.VersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

public class PluginConfiguration {

    private static PluginConfiguration instance;

    private final VersionInfo purityVersion;
    private final PluginInfo[] plugins;
    private final IMessageResources messageResources = new BundleMessageResources("dqd-messages", "host-messages");

    private PluginConfiguration() {
        ClassLoader cl = PluginConfiguration.class.getClassLoader();
        purityVersion = new VersionInfo(load(cl.getResource("com/garnolor/dqc/commons/plugin/platform.properties")).getProperty("version"));
        List<PluginInfo> list = new ArrayList<>();
        try {
            Enumeration<URL> urls = cl.getResources("META-INF/dqc-plugin.properties");
            while (urls.hasMoreElements()) {
                Properties p = load(urls.nextElement());
                list.add(new PluginInfo(p.getProperty("name"), new VersionInfo(p.getProperty("version", purityVersion.toString()))));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        plugins = list.toArray(new PluginInfo[0]);
    }

    private static Properties load(URL url) {
        Properties p = new Properties();
        try (InputStream in = url.openStream()) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + url, e);
        }
        return p;
    }

    public static synchronized PluginConfiguration getInstance() {
        if (instance == null) {
            instance = new PluginConfiguration();
            for (IPluginStartupClass startup : ServiceLoader.load(IPluginStartupClass.class, PluginConfiguration.class.getClassLoader())) {
                startup.pluginStart(instance);
            }
        }
        return instance;
    }

    public PluginInfo[] getPlugins() {
        return plugins.clone();
    }

    public VersionInfo getPurityVersion() {
        return purityVersion;
    }

    public IMessageResources getMessageResources() {
        return messageResources;
    }
}
