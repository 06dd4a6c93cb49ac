package com.garnolor.dqd.config.rules;

import com.garnolor.dqd.config.beans.DqdMultiEntityRuleInstanceBean;
import com.garnolor.dqd.config.beans.DqdRuleInstanceBean;
import com.garnolor.dqd.config.core.IDatamartLinkable;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.core.IHasCode;
import com.garnolor.dqd.config.model.DqdModelEntity;

import java.util.List;

/**
 * Definition of data quality rule for single relation
 */
public interface IDqdRule extends IDatamartLinkable, IHasCode {

	/**
	 * Interface fields, implicitly public static final.
	 */
	static final String RESULT_VALID = "VALID";
	static final String RESULT_OTHER = "OTHER";

	/**
	 * Human readable name
	 * @return name of rule
	 */
	public String getName();

	/**
	 * Human readable rule description.
	 * For additional information use {@link #getDescriptionDetail()}
	 * @return rule description
	 */
	public String getDescription();

	/**
	 * Human readable detailed rule description, 
	 * @return detailed rule description
	 */
	public String getDescriptionDetail();
	
	/**
	 * Primary (main) dimension for rule
	 */
	public IDqdDimension getDimension();
	
	public String getDefaultResult();
	
	public int getDefaultScore();
	
	public List<DqdInvalidityReason> getInvalidityReasons();
	
	/**
	 * For a rule instance bound to a single entity bean.
	 */
	public IDqdRuleInstance createInstance(DqdModelEntity entity, DqdRuleInstanceBean ruleInstanceBean);

	/**
	 * Same, for a bean that spans several entities.
	 */
	public IDqdRuleInstance createInstance(DqdModelEntity entity, DqdMultiEntityRuleInstanceBean ruleInstanceBean);

	public static interface IDqdRuleInstance extends IDatamartLinkable, IHasCode {
		public String getName();
		public IDqdRule getRule();

		/**
		 * Describes what the instance is mapped to; see DqdRuleInstanceMapping.validate for the
		 * allowed counts per mapping type.
		 */
		public DqdRuleInstanceMapping getColumnMapping();
		
	}

}
