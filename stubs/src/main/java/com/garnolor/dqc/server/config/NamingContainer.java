// Stand-in for the host platform: the naming container; remote services are registered and looked up by interface.
package com.garnolor.dqc.server.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NamingContainer {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void registerService(Class<T> key, T service) {
        services.put(key, service);
    }

    public <T> T lookup(Class<T> key) {
        return key.cast(services.get(key));
    }
}
