// Stand-in for the host platform: a submit button of the page form; its action id is posted as "action".
package com.garnolor.dqc.web.page.elements;

public class FormSubmitButton extends PageElement {

    public static final String ACTION_PARAMETER = "action";

    private final String actionId;
    private final String caption;

    public FormSubmitButton(String actionId, String caption) {
        this.actionId = actionId;
        this.caption = caption;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<button type=\"submit\" name=\"").append(ACTION_PARAMETER).append("\" value=\"").append(escape(actionId))
            .append("\">").append(escape(caption)).append("</button>");
    }
}
