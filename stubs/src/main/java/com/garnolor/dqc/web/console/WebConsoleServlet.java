// Stand-in for the host platform: serves the web console over HTTP (GET shows a page, POST presses a button).
package com.garnolor.dqc.web.console;

import com.garnolor.dqc.web.WebRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebConsoleServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient WebConsole console;

    public WebConsoleServlet(WebConsole console) {
        this.console = console;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> params = new HashMap<>();
        req.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        WebRequest request = new WebRequest(req.getContextPath() + req.getServletPath(), path, params);
        try {
            String html = console.handle(request, "POST".equals(req.getMethod()));
            if (html == null) {
                resp.sendRedirect(request.getRedirect());
            } else {
                resp.setContentType("text/html;charset=UTF-8");
                resp.getWriter().write(html);
            }
        } catch (FileNotFoundException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
