// Stand-in for the host platform: a titled section of a web console page.
package com.garnolor.dqc.web.page.elements;

public class Section extends PageElement {

    private final String title;
    private final String id;
    private final Container container = new Container();

    public Section(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public void render(StringBuilder html) {
        html.append(id == null ? "<div>" : "<div id=\"" + escape(id) + "\">");
        html.append("<h2>").append(escape(title)).append("</h2>\n");
        container.render(html);
        html.append("</div>\n");
    }
}
