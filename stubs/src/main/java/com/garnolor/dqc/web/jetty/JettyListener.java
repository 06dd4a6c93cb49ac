// Stand-in for the host platform: an embedded Jetty on 127.0.0.1 at the configured port (0 = any free port).
package com.garnolor.dqc.web.jetty;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class JettyListener implements IJettyListener {

    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final ServletContextHandler handler = new ServletContextHandler();

    public JettyListener(int port) {
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        handler.setContextPath("/");
        server.setHandler(handler);
    }

    @Override
    public void deploy(String pathSpec, WebApplicationContext context) {
        addServlet(new DispatcherServlet(context), pathSpec);
    }

    /** Servlets are added before the listener starts. */
    public void addServlet(Servlet servlet, String pathSpec) {
        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitOrder(1);
        handler.addServlet(holder, pathSpec);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return connector.getLocalPort();
    }
}
