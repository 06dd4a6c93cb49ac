// Stand-in for the host platform: a text field of the page form.
package com.garnolor.dqc.web.page.elements;

public class FormTextField extends PageElement {

    private final String name;
    private final String value;

    public FormTextField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<input type=\"text\" name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\"/>");
    }
}
