package com.garnolor.dqd.internal.engine;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimePreferences;

/**
 * Implementation of {@link IDqdRuntimePreferences}.
 */
public class DqdRuntimePreferences implements IDqdRuntimePreferences {

	/**
	 * 100_000 is accepted and 100_001 is rejected.
	 */
	private static final long MAX_FILTER_COMBINATION_LIMIT = 100_000;

	private final long filterCombinationLimit;

	/**
	 * Create preferences from the configuration bean.
	 *
	 * @param bean
	 *            preferences configuration
	 * @param dqdContext
	 *            current DQD context, used to validate the configuration
	 * @throws DqdConfigException
	 *             in case of configuration problem
	 */
	public DqdRuntimePreferences(DqdPreferencesBean bean, IDqdContext dqdContext) throws DqdConfigException {
		// Only the upper bound is checked, so zero or negative limits pass. A larger value fails
		// construction with both numbers in the message.
		dqdContext.assertTrue(bean.getFilterCombinationLimit() <= MAX_FILTER_COMBINATION_LIMIT, "Maximum filterCombinationLimit is {0}, {1} found", MAX_FILTER_COMBINATION_LIMIT, bean.getFilterCombinationLimit());
		this.filterCombinationLimit = bean.getFilterCombinationLimit();
	}

	/**
	 * Maximum number of filter logical combinations applied for filtering.
	 */
	@Override
	public long getFilterCombinationLimit() {
		return filterCombinationLimit;
	}
}
