// Stand-in for the host platform: a web console page element that renders itself as plain HTML.
package com.garnolor.dqc.web.page.elements;

public abstract class PageElement {

    public abstract void render(StringBuilder html);

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
