// Stand-in for the host platform: services registered by their interface.
package com.garnolor.dqc.commons.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    /** The service registered for the class, or null. */
    public <T> T findService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }
}
