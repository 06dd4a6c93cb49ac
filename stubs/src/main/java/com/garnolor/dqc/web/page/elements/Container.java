// Stand-in for the host platform: an ordered group of web console page elements.
package com.garnolor.dqc.web.page.elements;

import java.util.ArrayList;
import java.util.List;

public class Container extends PageElement {

    private final List<PageElement> elements = new ArrayList<>();

    public void add(PageElement element) {
        elements.add(element);
    }

    public Section addSection(String title, String id) {
        Section section = new Section(title, id);
        add(section);
        return section;
    }

    public Paragraph addParagraph() {
        return addParagraph(null);
    }

    public Paragraph addParagraph(String text) {
        Paragraph paragraph = new Paragraph(text);
        add(paragraph);
        return paragraph;
    }

    public Table addTable() {
        Table table = new Table();
        add(table);
        return table;
    }

    public void addLink(String href, String text) {
        add(new PageElement() {
            @Override
            public void render(StringBuilder html) {
                html.append("<a href=\"").append(escape(href)).append("\">").append(escape(text)).append("</a>");
            }
        });
    }

    @Override
    public void render(StringBuilder html) {
        for (PageElement element : elements) {
            element.render(html);
        }
    }
}
