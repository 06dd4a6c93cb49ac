/*
 * Describes a filter on one column of a source model, with a sort position and an active flag.
 * Filters built from a bean start without an ID and active; the second constructor restores every
 * field, including the ID and the active state. Equality and hashing use only the filter ID and
 * name, while ordering uses the active flag and the order.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqd.config.beans.DqdModelBean;
import com.garnolor.dqd.config.core.IDatamartLinkable;
import com.garnolor.dqd.config.core.IDqdConfiguration;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class DqdFilter implements Comparable<DqdFilter>, IDatamartLinkable {
	
	public static final String DIM_VAL_ALL = "#ALL#";
	public static final String DIM_VAL_NULL = "-NULL-";
	private Long filterId;
	private final String name;
	private final IDqdConfiguration.IDqdSourceModel model;
	private final DqdEntityColumn column;
	private final Long order;
	private boolean active = true;
		
	public DqdFilter(DqdModelBean.DqdFilterBean bean, Long order, IDqdConfiguration.IDqdSourceModel model, DqdEntityColumn column) {
		this.name = bean.getName();
		this.model = model;
		this.column = column;
		this.order = order;
	}

	public DqdFilter(Long filterId, String name, IDqdConfiguration.IDqdSourceModel model, DqdEntityColumn column, Long order, boolean active) {
		this.filterId = filterId;
		this.name = name;
		this.model = model;
		this.column = column;
		this.order = order;
		this.active = active;
	}

	
	public Long getFilterId() {
		return filterId;
	}

	public void setFilterId(Long filterId) {
		// Like the other IDs in this model, the filter ID can be set once until clearId; setId and
		// getId just forward here.
		if(this.filterId == null) {
			this.filterId = filterId;
		}
		else {
			throw new IllegalStateException("Attempt to set filter ID more than once!");			
		}
	}

	@Override
	public Long getId() {
		return getFilterId();
	}

	@Override
	public void setId(Long id) {
		setFilterId(id);
	}
	
	@Override
	public void clearId() {
		this.filterId = null;
	}

	public String getName() {
		return name;
	}

	public IDqdConfiguration.IDqdSourceModel getModel() {
		return model;
	}

	public DqdEntityColumn getColumn() {
		return column;
	}

	public Long getOrder() {
		return order;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	
	public static boolean equalsToAll(List<String> values) {
		// True only for a one-element list holding DIM_VAL_ALL: [#ALL#] gives true, while [#ALL#,
		// x] and an empty list give false.
		return values.size() == 1 && values.get(0).equals(DIM_VAL_ALL);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(1, 11).append(filterId).append(name).toHashCode();
	}	

	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(obj == null || !obj.getClass().equals(this.getClass())) {
			return false;
		}
		DqdFilter oth = (DqdFilter) obj;
		return new EqualsBuilder().append(this.filterId, oth.filterId).append(this.name, oth.name).isEquals();
	}
	
	@Override
	public int compareTo(DqdFilter o) {
		// Active filters come first, in ascending order, and inactive ones sort last and equal to
		// each other: active 2 comes before active 5, and active 9 before any inactive filter.
		// Active filters being compared need a non-null order.
		if(!active && !o.active) {
			return 0;
		}
		else if(!active) {	// not active -> larger
			return 1;
		}
		else if(!o.active) {
			return -1;
		}
		else if(order.equals(o.order)) {
			return 0;
		}
		else {
			return order < o.order ? -1 : 1;
		}
	}
}
