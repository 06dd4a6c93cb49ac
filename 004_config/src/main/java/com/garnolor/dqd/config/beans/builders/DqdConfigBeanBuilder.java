/*
 * Assembles the top-level DqdConfigBean from a version, a preferences bean and growing lists of
 * systems, rule configurations, dimensions and master entities. Every setter returns the builder
 * for chaining; single-item methods append one element and list methods append all elements of the
 * given list in order, so both may be mixed. build turns each list into a new array sized to its
 * contents, so an untouched list yields an empty array rather than null.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.beans.DqdDimensionBean;
import com.garnolor.dqd.config.beans.DqdMasterEntityBean;
import com.garnolor.dqd.config.beans.DqdPreferencesBean;
import com.garnolor.dqd.config.beans.DqdSystemBean;
import com.garnolor.dqd.config.rules.IDqdRuleConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DqdConfigBeanBuilder
{
    /**
     * Null means not set; build then leaves the bean's own version untouched.
     */
    private String                            version            = null;

    /**
     * Starts as an empty preferences bean, so build passes null only if preferences(null) was
     * called.
     */
    private DqdPreferencesBean                preferences        = new DqdPreferencesBean();

    private List<DqdSystemBean>               systems            = new ArrayList<>();

    private List<IDqdRuleConfiguration>       rules              = new ArrayList<>();

    private List<DqdDimensionBean>            dimensions         = new ArrayList<>();

    private List<DqdMasterEntityBean>         masterEntities     = new ArrayList<>();

    public DqdConfigBeanBuilder version(String version)
    {
        this.version = version;
        return this;
    }

    public DqdConfigBeanBuilder preferences(DqdPreferencesBean preferences)
    {
        this.preferences = preferences;
        return this;
    }

    public DqdConfigBeanBuilder system(DqdSystemBean system)
    {
        this.systems.add(system);
        return this;
    }

    public DqdConfigBeanBuilder systems(List<DqdSystemBean> systems)
    {
        this.systems.addAll(systems);
        return this;
    }

    public DqdConfigBeanBuilder rule(IDqdRuleConfiguration rule)
    {
        this.rules.add(rule);
        return this;
    }

    public DqdConfigBeanBuilder rules(List<IDqdRuleConfiguration> rules)
    {
        this.rules.addAll(rules);
        return this;
    }

    public DqdConfigBeanBuilder dimension(DqdDimensionBean dimension)
    {
        this.dimensions.add(dimension);
        return this;
    }

    public DqdConfigBeanBuilder dimensions(List<DqdDimensionBean> dimensions)
    {
        this.dimensions.addAll(dimensions);
        return this;
    }

    public DqdConfigBeanBuilder masterEntity(DqdMasterEntityBean masterEntity)
    {
        this.masterEntities.add(masterEntity);
        return this;
    }

    /**
     * Appends all given master entities to the same list that masterEntity fills; a null list
     * throws NullPointerException from addAll.
     */
    public DqdConfigBeanBuilder results(List<DqdMasterEntityBean> masterEntities)
    {
        this.masterEntities.addAll(masterEntities);
        return this;
    }

    public DqdConfigBean build()
    {
        DqdConfigBean configBean = new DqdConfigBean();
        // Guarded so an unset version does not overwrite whatever value DqdConfigBean starts with.
        if (version != null)
        {
            configBean.setVersion(version);
        }
        configBean.setPreferences(preferences);
        configBean.setSystems(systems.toArray(new DqdSystemBean[systems.size()]));
        configBean.setRules(rules.toArray(new IDqdRuleConfiguration[rules.size()]));
        configBean.setDimensions(dimensions.toArray(new DqdDimensionBean[dimensions.size()]));
        configBean.setMasterEntities(masterEntities.toArray(new DqdMasterEntityBean[masterEntities.size()]));

        return configBean;
    }

}
