/*
 * Publishes a Spring annotation-configured REST application under `/api/dqd` on one or more HTTP
 * listeners. `start` finds the HTTP dispatcher in the server's service registry and builds one web
 * application context from `DqdRestConfiguration`. It then deploys that same context on each named
 * listener. `stop` closes the context and clears the field, so a second `stop` or a `stop` before
 * `start` does nothing.
 */
package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.jetty.IJettyListener;
import com.garnolor.dqd.internal.rest.DqdRestConfiguration;

import java.util.StringTokenizer;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

public class DqdManagementServerComponentInstance extends BaseServerComponentInstance {

    private static final String REST_URL_BASE = "/api/dqd";

    private final IServerConfig serverConfig;
    private final String listener;
    private AnnotationConfigWebApplicationContext appContext;

    public DqdManagementServerComponentInstance(IServerConfig serverConfig, DqdManagementServerComponent configuration, ILogger logger)
            throws ConfigException {
        super(configuration, logger);
        this.serverConfig = serverConfig;
        this.listener = configuration.getListener();
    }

    @Override
    public void start() throws Exception {
        IHttpDispatcher httpDispatcher = serverConfig.getServiceRegistry().findService(IHttpDispatcher.class);
        // Without a dispatcher no listener can be looked up, so `start` fails before any context
        // is created.
        if (httpDispatcher == null) {
            throw new ConfigException("Http dispatcher is missing.");
        }
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        appContext.register(DqdRestConfiguration.class);
        // Stored before the listener loop so that `stop` can close a context that has already been
        // deployed.
        this.appContext = appContext;
        // Tokens are trimmed, so a value such as `main, admin` deploys on the listeners named
        // `main` and `admin`.
        StringTokenizer st = new StringTokenizer(this.listener, ",");
        while (st.hasMoreTokens()) {
            String listenerName = st.nextToken().trim();
            IJettyListener jettyListener = httpDispatcher.getListener(listenerName);
            // An unknown name closes the shared context and aborts `start` with a
            // `ConfigException` naming that listener.
            if (jettyListener == null) {
                appContext.close();
                throw new ConfigException("Could not find listener with name '" + listenerName + "'");
            }
            jettyListener.deploy(REST_URL_BASE + "/*", appContext);
        }
    }

    @Override
    public void stop() throws Exception {
        if (appContext != null) {
            appContext.close();
            appContext = null;
        }
    }
}
