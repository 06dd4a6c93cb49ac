package com.garnolor.dqd.internal.engine;

import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdElementRtm;

/**
 * Abstract implementation of {@link IDqdElementRtm runtime element}
 *
 *
 * @param <C>
 *            configuration class of the element
 */
public abstract class DqdElementRtm<C> implements IDqdElementRtm<C> {

	/** context reference */
	protected final IDqdContext context;
	/** element code */
	protected final String code;
	/** element configuration reference */
	protected final C config;

	/**
	 * Create new instance of the element
	 *
	 * @param context
	 *            context
	 * @param code
	 *            element code
	 * @param config
	 *            element configuration
	 */
	protected DqdElementRtm(IDqdContext context, String code, C config) {
		// Values are stored as given, with no null checks on context, code or config.
		this.context = context;
		this.code = code;
		this.config = config;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public C getConfig() {
		return config;
	}

}
