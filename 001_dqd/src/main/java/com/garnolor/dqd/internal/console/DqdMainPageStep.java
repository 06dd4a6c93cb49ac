/*
 * A page step that shows a fixed label and a prompt paragraph, and passes its parent object
 * through unchanged as its own object.
 */
package com.garnolor.dqd.internal.console;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;

public class DqdMainPageStep extends HierarchicalPageStepBase {

	private final String engineLabel;

	public DqdMainPageStep(String engineLabel) {
		this.engineLabel = engineLabel;
	}

	@Override
	public Object getObject(Object parentObject) {
		// No lookup or conversion happens here: this step's object is the parent's object, so
		// anything below it sees the same input.
		return parentObject;
	}

	@Override
	public String getLabel(Object element, IMessageResources res) {
		// The label is fixed at construction, so the element and message resources are not used.
		return engineLabel;
	}

	@Override
	public void doGet(Object element, IWebRequest request, Container container, IMessageResources ress) {
		container.addParagraph("Please select a subsection from the menu on the left.");
	}

}
