/*
 * Keeps service objects in registration order. getService returns the first one that is an
 * instance of the requested class, so subtypes match, and throws IllegalStateException if none
 * matches.
 */
package com.garnolor.dqd.commons.process;

import java.util.ArrayList;
import java.util.Collection;

public class DqdProcServices {

    private final Collection<Object> services = new ArrayList<>();

    public <S> DqdProcServices addService(S service) {
        services.add(service);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <S> S getService(Class<S> cls) {
        for(Object serv : services) {
            if (cls.isInstance(serv)) {
                return (S) serv;
            }
        }
        throw new IllegalStateException("internal service for " + cls + " not defined");
    }
}
