/*
 * Holds how one rule instance maps onto model data: the mapping type and collection identifiers
 * read from the instance bean, plus the entity columns and other rule instances' results added
 * afterwards. Callers build the mapping, register targets through addMappedColumn and
 * addMappedRuleResult, then call validate, which checks the collected count against the mapping
 * type. The nested value classes compare by entity name plus column name or rule instance code,
 * not by object identity.
 */
package com.garnolor.dqd.config.rules;

import com.garnolor.dqd.config.beans.DqdRuleInstanceBeanBase;
import com.garnolor.dqd.config.core.DqdMappingType;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule.IDqdRuleInstance;

import java.util.ArrayList;
import java.util.List;

public class DqdRuleInstanceMapping {
	
	private final DqdMappingType mappingType;
	private final String collectionCode;
	private final String collectionName;
	
	/**
	 * Both lists keep insertion order and accept duplicates; the element classes' equals is not
	 * used to deduplicate here.
	 */
	private final List<DqdMappedColumn> columns = new ArrayList<DqdMappedColumn>();
	private final List<DqdMappedRuleResult> ruleResults = new ArrayList<DqdMappedRuleResult>();
	
	public DqdRuleInstanceMapping(DqdRuleInstanceBeanBase ruleInstanceBean) {
		// The type string is trimmed and upper-cased before lookup, so " column " resolves to
		// COLUMN. A null type fails with NullPointerException, and a name with no enum constant
		// fails with IllegalArgumentException.
		this.mappingType = DqdMappingType.valueOf(ruleInstanceBean.getMappingType().trim().toUpperCase());
		this.collectionCode = ruleInstanceBean.getCollectionCode();
		this.collectionName = ruleInstanceBean.getCollectionName();
	}

	public void addMappedColumn(DqdModelEntity entity, DqdEntityColumn column) {
		this.columns.add(new DqdMappedColumn(entity, column));
	}
	
	public void addMappedRuleResult(DqdModelEntity entity, IDqdRuleInstance ruleInstance) {
		this.ruleResults.add(new DqdMappedRuleResult(entity, ruleInstance));
	}

	public void validate(IDqdRuleInstance ruleInstance, IDqdConfigValidationContext configCtx) {
		// Columns and rule results count together, so one column plus one rule result gives 2 and
		// fails a COLUMN mapping.
		final int mappedCount = this.columns.size() + this.ruleResults.size();
		// A COLUMN mapping needs exactly one target; COLLECTION accepts any count, including zero.
		if (this.mappingType == DqdMappingType.COLUMN) {
			configCtx.validateIsTrue(mappedCount == 1, "mapping_ambiguous",
					"RuleInstance {0} has mappingType {1} but there are {2} columns",
					ruleInstance.getCode(), DqdMappingType.COLUMN, mappedCount);
		}
		else if (this.mappingType != DqdMappingType.COLLECTION) {
			// Passing false makes this check fail for every mapping type other than COLUMN and
			// COLLECTION.
			configCtx.validateIsTrue(false, "unknown_mapping",
					"RuleInstance {0} has unknown mappingType {1}",
					ruleInstance.getCode(), this.mappingType);
		}
	}
	
	
	public DqdMappingType getMappingType() {
		return mappingType;
	}

	public String getCollectionCode() {
		return collectionCode;
	}

	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * Returns the internal list itself, so changes the caller makes alter this mapping.
	 */
	public List<DqdMappedColumn> getColumns() {
		return columns;
	}




	/**
	 * Pairs an entity with one of its columns; equality and hash use only the two names.
	 */
	public static class DqdMappedColumn {
		
		private final DqdModelEntity entity;
		private final DqdEntityColumn column;
		public DqdMappedColumn(DqdModelEntity entity, DqdEntityColumn column) {
			super();
			this.entity = entity;
			this.column = column;
		}
		public DqdModelEntity getEntity() {
			return entity;
		}
		public DqdEntityColumn getColumn() {
			return column;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes the names rather than the objects, consistent with equals, so two instances
			// built for a same-named entity and column compare equal.
			result = prime * result + ((column == null) ? 0 : column.getName().hashCode());
			result = prime * result + ((entity == null) ? 0 : entity.getName().hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DqdMappedColumn other = (DqdMappedColumn) obj;
			// A null column equals only another null column.
			if (column == null) {
				if (other.column != null)
					return false;
			} else if (!column.getName().equals(other.column.getName()))
				return false;
			if (entity == null) {
				if (other.entity != null)
					return false;
			} else if (!entity.getName().equals(other.entity.getName()))
				return false;
			return true;
		}
		
	}
	
	/**
	 * Pairs an entity with a rule instance whose result is mapped; equality rests on the rule
	 * instance code plus the entity name.
	 */
	public static class DqdMappedRuleResult {
		
		private final DqdModelEntity entity;
		private final IDqdRuleInstance ruleInstance;
		public DqdMappedRuleResult(DqdModelEntity entity, IDqdRuleInstance ruleInstance) {
			super();
			this.entity = entity;
			this.ruleInstance = ruleInstance;
		}
		public DqdModelEntity getEntity() {
			return entity;
		}
		public IDqdRuleInstance getRuleInstance() {
			return ruleInstance;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Keyed on the instance code, matching the comparison in equals.
			result = prime * result + ((ruleInstance == null) ? 0 : ruleInstance.getCode().hashCode());
			result = prime * result + ((entity == null) ? 0 : entity.getName().hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DqdMappedRuleResult other = (DqdMappedRuleResult) obj;
			if (ruleInstance == null) {
				if (other.ruleInstance != null)
					return false;
			} else if (!ruleInstance.getCode().equals(other.ruleInstance.getCode()))
				return false;
			if (entity == null) {
				if (other.entity != null)
					return false;
			} else if (!entity.getName().equals(other.entity.getName()))
				return false;
			return true;
		}
		
		
	}
}
