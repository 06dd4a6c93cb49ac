// Stand-in for the host platform: an HTTP listener onto which Spring web contexts are deployed.
package com.garnolor.dqc.web.jetty;

import org.springframework.web.context.WebApplicationContext;

public interface IJettyListener {

    /** Serves the context through a Spring DispatcherServlet under the path spec, e.g. "/api/x/*". */
    void deploy(String pathSpec, WebApplicationContext context);
}
