// Stand-in for the host platform: the server's web console, to which components add menu items and pages.
package com.garnolor.dqc.web.console;

import com.garnolor.dqc.web.page.AbstractHierarchicalPage;

public interface IWebConsole {

    /** Adds a menu item; the group is a message key or "literal:" followed by the text, the key names the item. */
    void registerMenuItem(String group, String key, String path);

    /** Serves the page for every path starting with the given root. */
    void registerPageHandler(String root, AbstractHierarchicalPage page);
}
