/*
 * Read-side invalidity reason built from its bean and the main dimension. It copies the bean's
 * code, name and description at construction, and keeps a datamart id under the same assign-once
 * rule as dimension results.
 */
package com.garnolor.dqd.config.rules;

import com.garnolor.dqd.config.core.IDatamartLinkable;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.core.IHasCode;
import com.garnolor.dqd.config.dimensions.DqdMainDimension;
import com.garnolor.dqd.config.rules.beans.DqdRuleConfigBase;

/**
 * Reason why a rule gives INVALID; it belongs to the INVALID result of the main dimension.
 */
public class DqdInvalidityReason implements IDatamartLinkable, IHasCode {
	private Long id;
	private final String code;
	private final String name;
	private final String description;
	private final DqdMainDimension mainDimension;

	public DqdInvalidityReason(DqdRuleConfigBase.DqdInvalidityReasonBean bean, DqdMainDimension mainDimension) {
		this.code = bean.getCode();
		this.name = bean.getName();
		this.description = bean.getDescription();
		this.mainDimension = mainDimension;
	}

	/**
	 * Throws IllegalStateException on a second assignment unless clearId ran in between.
	 */
	@Override
	public void setId(Long id) {
		if (this.id == null) {
			this.id = id;
		} else {
			throw new IllegalStateException("Attempt to set ID more than once.");
		}
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void clearId() {
		this.id = null;
	}

	@Override
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Asks the main dimension for its invalid result on each call instead of storing it; when the
	 * reason was built with a null main dimension, this returns null.
	 */
	public IDqdDimension.DqdDimensionResult getDimensionResult() {
		return mainDimension == null ? null : mainDimension.getInvalidResult();
	}
}
