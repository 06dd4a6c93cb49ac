// Stand-in for the host platform: preformatted text (messages, stack traces).
package com.garnolor.dqc.web.page.elements;

public class PreformattedText extends PageElement {

    private final String text;

    public PreformattedText(String text) {
        this.text = text;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<pre>").append(escape(text)).append("</pre>\n");
    }
}
