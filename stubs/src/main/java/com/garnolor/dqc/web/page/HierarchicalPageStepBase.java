// Stand-in for the host platform: one level of a hierarchical web console page.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

import java.io.IOException;

public abstract class HierarchicalPageStepBase {

    /** The object this step shows, from the object of the step above. */
    public abstract Object getObject(Object parentObject);

    public abstract String getLabel(Object element, IMessageResources res);

    public abstract void doGet(Object element, IWebRequest request, Container container, IMessageResources res) throws IOException;

    /** Runs the action of the pressed button. */
    public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) {
    }
}
