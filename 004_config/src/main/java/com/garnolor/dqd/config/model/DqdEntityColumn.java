/*
 * Describes one entity column: its name, its label and a runtime data type converted from the
 * bean's type at construction. It also holds a datamart ID that may be set once, cleared, then set
 * again.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.core.IDatamartLinkable;

public class DqdEntityColumn implements IDatamartLinkable {
	private Long id;
	private final String name;
	private final String label;
	private final RuntimeDataType type;

	public DqdEntityColumn(DqdColumnBean bean) {
		this.name = bean.getName();
		this.label = bean.getLabel();
		// The bean must carry a type, because the conversion happens here rather than when the
		// type is read.
		this.type = bean.getType().toRuntimeType();
	}

	@Override
	public void setId(Long id) {
		if(this.id == null) {
			this.id = id;
		}
		else {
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

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public RuntimeDataType getType() {
		return type;
	}

	@Override
	public String toString() {
		return String.format("DqdEntityColumn [id=%s, name=%s, type=%s]", id, name, type);
	}
}
