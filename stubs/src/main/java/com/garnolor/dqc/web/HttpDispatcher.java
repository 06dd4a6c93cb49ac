// Stand-in for the host platform: the HTTP service with its named listeners, started after the components.
package com.garnolor.dqc.web;

import com.garnolor.dqc.web.jetty.JettyListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpDispatcher implements IHttpDispatcher {

    private final Map<String, JettyListener> listeners = new LinkedHashMap<>();

    public JettyListener addListener(String name, int port) {
        JettyListener listener = new JettyListener(port);
        listeners.put(name, listener);
        return listener;
    }

    @Override
    public JettyListener getListener(String name) {
        return listeners.get(name);
    }

    public Map<String, JettyListener> getListeners() {
        return listeners;
    }

    public void start() throws Exception {
        for (JettyListener listener : listeners.values()) {
            listener.start();
        }
    }

    public void stop() throws Exception {
        for (JettyListener listener : listeners.values()) {
            listener.stop();
        }
    }
}
