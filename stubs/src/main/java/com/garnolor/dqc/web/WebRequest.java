// Stand-in for the host platform: a web console request from a path below the console and its form parameters.
package com.garnolor.dqc.web;

import java.util.Map;

public class WebRequest implements IWebRequest {

    private final String consolePath;
    private final String relativePath;
    private final Map<String, String> parameters;
    private String redirect;

    public WebRequest(String consolePath, String relativePath, Map<String, String> parameters) {
        this.consolePath = consolePath;
        this.relativePath = relativePath;
        this.parameters = parameters;
    }

    @Override
    public String getPath() {
        return consolePath + "/" + relativePath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public void sendRedirect(String url) {
        redirect = url;
    }

    /** Where the page sent the browser, or null. */
    public String getRedirect() {
        return redirect;
    }
}
