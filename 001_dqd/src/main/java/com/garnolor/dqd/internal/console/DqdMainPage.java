/*
 * Sets up a console page for one named engine: a first step labelled with the engine's label,
 * configuration and processing child steps registered beneath it, and the engine itself as the
 * page's starting input.
 */
package com.garnolor.dqd.internal.console;

import com.garnolor.dqc.web.page.AbstractHierarchicalPage;
import com.garnolor.dqc.web.page.HierarchicalPageRegistry;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;

public class DqdMainPage extends AbstractHierarchicalPage {

	public static final String PATH_ROOT = "dqd";

	private final IDqdEngine engine;

	public DqdMainPage(IDqdEngineSet.IDqdNamedEngine namedEngine) {
		this.engine = namedEngine.getEngine();
		DqdMainPageStep mainPageStep = new DqdMainPageStep(namedEngine.getLabel());
		setFirstStep(mainPageStep);
		// Both child steps are added to the single shared registry instance against the same first
		// step, each under the key given here.
		HierarchicalPageRegistry.getInstance().addStep(mainPageStep, "configuration", new DqdConfigurationPageStep(namedEngine));
		HierarchicalPageRegistry.getInstance().addStep(mainPageStep, "processing", new DqdExecutionPageStep(namedEngine));
	}

	@Override
	protected Object getInitialInput() {
		return engine;
	}

}
