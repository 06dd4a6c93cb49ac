// Stand-in for the host platform: a paragraph of text and further elements.
package com.garnolor.dqc.web.page.elements;

public class Paragraph extends PageElement {

    private final String text;
    private final Container container = new Container();

    public Paragraph(String text) {
        this.text = text;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<p>").append(escape(text));
        container.render(html);
        html.append("</p>\n");
    }
}
