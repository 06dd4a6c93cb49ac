// Stand-in for the host platform: a request to a web console page.
package com.garnolor.dqc.web;

import java.io.IOException;

public interface IWebRequest {

    /** The path of the requested page as the browser sees it. */
    String getPath();

    String getParameter(String name);

    void sendRedirect(String url) throws IOException;
}
