/*
 * Models one entity of a source model, filled in over three steps. The constructor builds columns
 * and single-entity rule instances. resolveRelationships, started from a central entity, links
 * children through relationships and assigns each child its parent. resolveMultiEntityRules then
 * walks the same tree, children first, adding multi-entity rule instances. The multi-entity step
 * iterates the relationships list, so it has nothing to recurse into unless relationships were
 * resolved first. The source bean is kept for these later steps.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.beans.DqdEntityBean;
import com.garnolor.dqd.config.beans.DqdMultiEntityRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;
import com.garnolor.dqd.config.core.IDatamartLinkable;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DqdModelEntity implements IDatamartLinkable {
	private Long id;
	private final String name;
	private DqdModelEntity parentEntity = null;
	private boolean relationshipsResolved = false;

	private final List<DqdEntityColumn> columns = new ArrayList<DqdEntityColumn>();
	private final Map<String, DqdEntityColumn> columnMap = new HashMap<String, DqdEntityColumn>();

	private final List<IDqdRule.IDqdRuleInstance> rules = new ArrayList<IDqdRule.IDqdRuleInstance>(); // all rules (including multi-entity ones)
	/**
	 * Single-entity and multi-entity instances are keyed by code in separate maps, and the
	 * multi-entity step reports a code already present in either map.
	 */
	private final Map<String, IDqdRule.IDqdRuleInstance> singleEntityRules = new HashMap<String, IDqdRule.IDqdRuleInstance>();
	private final Map<String, IDqdRule.IDqdRuleInstance> multiEntityRules = new HashMap<String, IDqdRule.IDqdRuleInstance>();
	
	private final List<DqdRelationship> relationships = new ArrayList<DqdRelationship>();
	private final Map<String, DqdRelationship> relationshipMap = new HashMap<String, DqdRelationship>();
	
	private final DqdEntityBean entityBean; // source bean, used to resolve relationships and multi-entity rules later
	
	public DqdModelEntity(DqdEntityBean entityBean, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
		this.name = entityBean.getName();
		for(DqdColumnBean columnBean : entityBean.getColumns()) {
			DqdEntityColumn col = new DqdEntityColumn(columnBean);
			columns.add(col);
			// Column names are not checked for duplicates: the list keeps both columns, while the
			// map, and so getColumn, returns the later one.
			columnMap.put(columnBean.getName(), col);
		}
		for(DqdRuleInstanceBean ruleBean : entityBean.getRules()) {
			IDqdRule rule = ruleLibrary.getRuleByCode(ruleBean.getRule());
			IDqdConfigValidationContext ruleCtx = configCtx.createChildValidationContext("rules", ruleBean.getCode());
			ruleCtx.validateNotNull(rule, "null", "Rule {0} referenced in entity {1} does not exist", ruleBean.getRule(), this.name);
			if(rule != null) {
				// The instance is created before duplicates are checked, so a repeated code still
				// lands in the rules list, while the map keeps the later instance.
				IDqdRule.IDqdRuleInstance ruleInstance = rule.createInstance(this, ruleBean);
				rules.add(ruleInstance);
				
				IDqdRule.IDqdRuleInstance old = singleEntityRules.put(ruleInstance.getCode(), ruleInstance);								
				ruleCtx.validateNull(old, "duplicate", "Duplicate ruleInstance {0} in entity {1}", ruleInstance.getCode(), this.name);				
			}
		}

		this.entityBean = entityBean;
	}

	public void resolveRelationships(DqdModelEntity parentEntity, Map<String, DqdModelEntity> entities, IDqdConfigValidationContext configCtx) {
		// This is checked on every call, even one that then returns early, so a non-central entity
		// reached without a parent is reported.
		configCtx.validateIsTrue(entityBean.isCentralEntity() || parentEntity != null, "not_central", "Entity {0} is not central neither has parent", name);
		configCtx.validateIsFalse(relationshipsResolved, "two_parents", "Entity {0} has two parent entities.", name);
		// The flag makes each entity resolve only once; an entity reached again through a second
		// parent or a cycle such as A to B to A is reported as having two parents and keeps its
		// first parent.
		if (relationshipsResolved) {
			return;
		}
		relationshipsResolved = true;
		this.parentEntity = parentEntity;
		
		for (DqdEntityBean.DqdRelationshipBean relBean : this.entityBean.getRelationships()) {
			DqdModelEntity childEntity = entities.get(relBean.getChildEntity());
			IDqdConfigValidationContext relCtx = configCtx.createChildValidationContext("relationships", relBean.getCode());
			IDqdConfigValidationContext relChildEntCtx = relCtx.createChildValidationContext("childEntities", relBean.getChildEntity());
			relChildEntCtx.validateNotNull(childEntity, "null", "Child entity {0} referenced in relationship in {1} does not exist", relBean.getChildEntity(), name);
			if (childEntity != null) {
				// The relationship is recorded even when the child was already resolved under
				// another parent, so this list can hold links to children whose parent is a
				// different entity.
				DqdRelationship rel = new DqdRelationship(relBean, this, childEntity, relCtx);
				relationshipMap.put(rel.getName(), rel);
				relationships.add(rel);
				
				// The child is resolved with the relationship context.
				childEntity.resolveRelationships(this, entities, relCtx);
			}
		}
	}

	public void resolveMultiEntityRules(DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {
		for (DqdRelationship rel : relationships) {
			// An entity reached a second time, through another parent or a cycle, is resolved
			// under its first parent only.
			if (rel.getChildEntity().getParentEntity() == this) {
				rel.getChildEntity().resolveMultiEntityRules(ruleLibrary, configCtx.createChildValidationContext("relationships", rel.getName()));
			}
		}

		// Children's multi-entity rules are created before this entity's own, so the tree fills
		// bottom-up.
		for (DqdMultiEntityRuleInstanceBean meRuleBean : entityBean.getMultiEntityRules()) {
			IDqdRule rule = ruleLibrary.getRuleByCode(meRuleBean.getRule());
			// This context is named after the rule code, not after the instance code as in the
			// constructor.
			IDqdConfigValidationContext ruleCtx = configCtx.createChildValidationContext("rules", meRuleBean.getRule());
			ruleCtx.validateNotNull(rule, "null", "Rule {0} referenced in entity {1} does not exist", meRuleBean.getRule(), name);
			if(rule != null) {
				IDqdRule.IDqdRuleInstance ruleInstance = rule.createInstance(this, meRuleBean);
				rules.add(ruleInstance);
				
				// A repeat is reported against earlier multi-entity instances here and against a
				// single-entity instance with the same code on the next check.
				IDqdRule.IDqdRuleInstance old = multiEntityRules.put(ruleInstance.getCode(), ruleInstance); 
				ruleCtx.validateNull(old, "duplicate", "Duplicate ruleInstance {0} in entity {1}", ruleInstance.getCode(), name);
				ruleCtx.validateIsFalse(singleEntityRules.containsKey(ruleInstance.getCode()), "duplicate", "Duplicate ruleInstance {0} in entity {1}", ruleInstance.getCode(), name);				
			}
		}
	}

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

	public String getName() {
		return name;
	}

	public boolean isCentralEntity() {
		return entityBean.isCentralEntity();
	}

	public DqdModelEntity getParentEntity() {
		return parentEntity;
	}

	public List<IDqdRule.IDqdRuleInstance> getRuleInstances() {
		// without multi-entity rules
		return new ArrayList<IDqdRule.IDqdRuleInstance>(singleEntityRules.values()); 
	}

	public IDqdRule.IDqdRuleInstance getRuleInstanceByCode(String code) {
		// A single-entity instance wins over a multi-entity one with the same code; the result is
		// null when neither map has the code.
		IDqdRule.IDqdRuleInstance ri = singleEntityRules.get(code);
		if(ri == null) {
			ri = multiEntityRules.get(code);
		}
		return ri;
	}

	public List<IDqdRule.IDqdRuleInstance> getMultiEntityRuleInstances() {
		return new ArrayList<IDqdRule.IDqdRuleInstance>(multiEntityRules.values());
	}

	public List<IDqdRule.IDqdRuleInstance> getAllRuleInstances() {
		// Returns the internal list, holding both kinds of instance in creation order.
		return rules;
	}
	
	
	public List<DqdRelationship> getRelationships() {
		return relationships;
	}

	public DqdRelationship getRelationshipByName(String name) {
		return relationshipMap.get(name);
	}

	public RuntimeDataType getColumnType(String name) {
		DqdEntityColumn col = columnMap.get(name);
		// An unknown name gives RuntimeDataType.NULL here, whereas getColumn returns null.
		if(col == null) {
			return RuntimeDataType.NULL;
		}
		return col.getType();
	}
	
	public DqdEntityColumn getColumn(String name) {
		return columnMap.get(name);
	}
	
	public List<DqdEntityColumn> getColumns() {
		return columns;
	}
	
	@Override
	public String toString() {
		if(isCentralEntity()) {
			return String.format("DqdModelEntity Central [id=%s, name=%s]", id, name);
		}
		return String.format("DqdModelEntity [id=%s, name=%s]", id, name);
	}
}
