// Stand-in for the host platform: the web console; a menu page and the registered pages rendered as HTML.
package com.garnolor.dqc.web.console;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.WebRequest;
import com.garnolor.dqc.web.page.AbstractHierarchicalPage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebConsole implements IWebConsole {

    private static final String LITERAL = "literal:";

    private final IMessageResources res;
    private final List<String[]> menu = new ArrayList<>();
    private final Map<String, AbstractHierarchicalPage> pages = new ConcurrentHashMap<>();

    public WebConsole(IMessageResources res) {
        this.res = res;
    }

    @Override
    public synchronized void registerMenuItem(String group, String key, String path) {
        menu.add(new String[] {group, key, path});
    }

    @Override
    public void registerPageHandler(String root, AbstractHierarchicalPage page) {
        pages.put(root, page);
    }

    /** Answers a GET or POST; returns the HTML, or null when the page redirected (see WebRequest.getRedirect). */
    public String handle(WebRequest request, boolean post) throws IOException {
        String path = request.getRelativePath();
        int slash = path.indexOf('/');
        String root = slash < 0 ? path : path.substring(0, slash);
        if (root.isEmpty()) {
            return menuPage();
        }
        AbstractHierarchicalPage page = pages.get(root);
        if (page == null) {
            throw new FileNotFoundException(path);
        }
        String html = page.handle(request, slash < 0 ? "" : path.substring(slash + 1), post, res);
        return request.getRedirect() != null ? null : html;
    }

    private synchronized String menuPage() {
        StringBuilder html = new StringBuilder("<html><body><h1>Web console</h1>\n<ul>\n");
        for (String[] item : menu) {
            String group = item[0].startsWith(LITERAL) ? item[0].substring(LITERAL.length()) : res.getMessage(item[0]);
            html.append("<li><a href=\"").append(item[2]).append("/\">").append(group).append(": ")
                .append(res.getMessage(item[1])).append("</a></li>\n");
        }
        return html.append("</ul></body></html>\n").toString();
    }
}
