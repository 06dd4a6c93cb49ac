// Stand-in for the host platform: the server's HTTP service, holding named listeners.
package com.garnolor.dqc.web;

import com.garnolor.dqc.web.jetty.IJettyListener;

public interface IHttpDispatcher {

    /** The listener of that name, or null. */
    IJettyListener getListener(String name);
}
