// Stand-in for the host platform: a page step whose path may go on with the id of one of its items.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

import java.io.IOException;

public abstract class HierarchicalCollectionPageStepBase extends HierarchicalPageStepBase {

    public abstract Object getCollectionObject(Object parentObject, String id);

    public abstract void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) throws IOException;
}
