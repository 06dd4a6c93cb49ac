// Stand-in for the host platform: a web console page whose path segments walk down its steps (or pick an item).
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.PageElement;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AbstractHierarchicalPage {

    private HierarchicalPageStepBase firstStep;

    protected void setFirstStep(HierarchicalPageStepBase firstStep) {
        this.firstStep = firstStep;
    }

    protected abstract Object getInitialInput();

    /** GET renders the step the path names; POST runs the action of the pressed button. Returns the HTML. */
    public String handle(IWebRequest request, String subPath, boolean post, IMessageResources res) throws IOException {
        HierarchicalPageStepBase step = firstStep;
        Object element = step.getObject(getInitialInput());
        boolean item = false;
        for (String segment : subPath.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            HierarchicalPageStepBase child = item ? null : HierarchicalPageRegistry.getInstance().getStep(step, segment);
            if (child != null) {
                step = child;
                element = child.getObject(element);
            } else if (!item && step instanceof HierarchicalCollectionPageStepBase) {
                element = ((HierarchicalCollectionPageStepBase) step).getCollectionObject(element, segment);
                item = true;
            } else {
                throw new FileNotFoundException(subPath);
            }
        }
        Container container = new Container();
        if (post) {
            step.doPost(element, request, request.getParameter(FormSubmitButton.ACTION_PARAMETER), container, res);
        } else if (item) {
            ((HierarchicalCollectionPageStepBase) step).doGetItem(element, request, container, res);
        } else {
            step.doGet(element, request, container, res);
        }
        StringBuilder html = new StringBuilder("<html><body><h1>");
        html.append(PageElement.escape(step.getLabel(element, res))).append("</h1>\n<form method=\"post\">\n");
        container.render(html);
        return html.append("</form></body></html>\n").toString();
    }
}
