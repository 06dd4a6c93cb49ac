// Stand-in for the host platform: reads the parts plug-ins declare in META-INF/dqc-plugin.properties
// (serverComponents, onlineCommands, workflowTasks: comma-separated class names).
package com.garnolor.dqc.server.bin;

import com.garnolor.dqc.server.config.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public final class PluginDescriptors {

    public static final String DESCRIPTOR = "META-INF/dqc-plugin.properties";

    private PluginDescriptors() {
    }

    public static List<Class<?>> classes(String part) throws IOException, ClassNotFoundException {
        ClassLoader cl = PluginDescriptors.class.getClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        Enumeration<URL> urls = cl.getResources(DESCRIPTOR);
        while (urls.hasMoreElements()) {
            Properties p = new Properties();
            try (InputStream in = urls.nextElement().openStream()) {
                p.load(in);
            }
            for (String name : p.getProperty(part, "").split(",")) {
                if (!name.isBlank()) {
                    classes.add(Class.forName(name.trim(), true, cl));
                }
            }
        }
        return classes;
    }

    /** The declared class with this simple or full name. */
    public static Class<?> find(String part, String name) throws Exception {
        for (Class<?> c : classes(part)) {
            if (c.getSimpleName().equals(name) || c.getName().equals(name)) {
                return c;
            }
        }
        throw new ConfigException("No plug-in declares " + name + " in " + part);
    }
}
