/*
 * Turns a configuration bean into the runtime model: first a rule library built from dimensions
 * and rules, then systems keyed by code, then the tree of master entities, which is also flattened
 * into one list. Each part is built under its own child validation context, and duplicate system
 * or master-entity codes are reported to the given context. Dimension and rule queries are passed
 * on to the rule library, and getAsXml serializes the original bean back to XML.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.beans.DqdMasterEntityBean;
import com.garnolor.dqd.config.beans.DqdSystemBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.dimensions.DqdMainDimension;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class DqdConfiguration implements IDqdConfiguration {
	private final DqdConfigBean configBean;
	private final DqdRuleLibrary ruleLibrary;
	private final Map<String, DqdSystem> systems = new LinkedHashMap<String, DqdSystem>();
	private final List<DqdMasterEntity> topMasterEntities = new ArrayList<DqdMasterEntity>();
	private final List<DqdMasterEntity> masterEntities = new ArrayList<DqdMasterEntity>();
	private Long id;
	
	
	public DqdConfiguration(DqdConfigBean configBean, IDqdConfigValidationContext configCtx) {
		this.configBean = configBean;
		// rule library needs to be created before systems, it is used when configuring models to resolve referenced rules
		this.ruleLibrary = new DqdRuleLibrary(configBean.getDimensions(), configBean.getRules(), configCtx.createChildValidationContext("ruleLibrary"));
		for(DqdSystemBean systemBean : configBean.getSystems()) {
			DqdSystem system = new DqdSystem(systemBean, ruleLibrary, this, configCtx.createChildValidationContext("system", systemBean.getCode()));
			DqdSystem old = systems.put(system.getCode(), system);
			// put returns the entry it displaced, so a repeated code is reported while the map
			// keeps the later system under that code.
			configCtx.validateNull(old, "duplicate", "Duplicate system {0}", systemBean.getCode());
		}
		for(DqdMasterEntityBean meBean : configBean.getMasterEntities()) {
			// Master entities are built after the systems and resolve their aggregation codes
			// through the rule library.
			this.topMasterEntities.add(new DqdMasterEntity(meBean, null, ruleLibrary, configCtx.createChildValidationContext("topMasterEntities", meBean.getCode())));
		}
		collectMasterEntities(this.topMasterEntities, this.masterEntities);
		
		// Codes are checked over the flattened list, so a sub-entity that shares a code with an
		// entity in another branch is caught too; Set.add returns false for the repeat.
		Set<String> meCodes = new HashSet<String>();
		for(DqdMasterEntity me : masterEntities) {
			boolean changed = meCodes.add(me.getCode());
			configCtx.validateIsTrue(changed, "masterEntities["+me.getCode()+"].duplicate", "Duplicate master entity {0}", me.getCode());
		}
	}
	
	
	/**
	 * Depth-first, each parent before its sub-entities: tops A (with A1 and A2) and B yield A, A1,
	 * A2, B.
	 */
	private void collectMasterEntities(List<DqdMasterEntity> me2add, List<DqdMasterEntity> meList) {
		for(DqdMasterEntity me : me2add) {
			meList.add(me);
			collectMasterEntities(me.getSubEntities(), meList);
		}
	}
	
	@Override
	public IDqdSystem getSystemByCode(String code) {
		return systems.get(code);
	}

	@Override
	public List<IDqdSystem> getSystems() {
		// workaround for java generics limitation (cannot cast collection like that)
		ArrayList<IDqdSystem> res = new ArrayList<IDqdSystem>();
		// A fresh list is built on each call, so callers may change it without touching the map.
		res.addAll(systems.values());	
		return res;
	}

	@Override
	public List<IDqdDimension> getDimensions() {
		return ruleLibrary.getDimensions();
	}

	@Override
	public DqdMainDimension getMainDimension() {
		return ruleLibrary.getMainDimension();
	}

	@Override
	public List<IDqdRule> getRules() {
		return ruleLibrary.getRules();
	}

	@Override
	public List<DqdMasterEntity> getMasterEntities() {
		// Unlike getSystems, this method and getTopMasterEntities hand out the internal lists
		// themselves.
		return masterEntities;
	}

	@Override
	public List<DqdMasterEntity> getTopMasterEntities() {
		return topMasterEntities;
	}

	@Override
	public DqdRuleLibrary getRuleLibrary() {
		return ruleLibrary;
	}

	public DqdConfigBean getConfigBean() {
		return configBean;
	}	
	
	public String getAsXml() {
		Element el = XmlDomUtil.createSingleElementDocument("dqd-config");
		try {
			// Any Throwable from serialization or string conversion is rethrown wrapped in an
			// unchecked RuntimeException.
			BeanUtil.serialize(el, configBean);
			return XmlDomUtil.xmlToString(el);
		} 
		catch(Throwable t) {
			throw new RuntimeException(t);
		}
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
	public void clearId() {
		this.id = null;
	}
	
	
	@Override
	public Long getId() {
		return id;
	}
	
	
}
