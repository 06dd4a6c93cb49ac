/*
 * Builds a DqdSystemBean from a code, name, description and an ordered list of model beans, each
 * setter returning the builder for chaining. Models may be appended singly or as lists in any mix,
 * and build copies them into a new array, empty if none were added.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqd.config.beans.DqdModelBean;
import com.garnolor.dqd.config.beans.DqdSystemBean;

import java.util.ArrayList;
import java.util.List;

public class DqdSystemBeanBuilder
{
    private String           code;

    private String           name;

    private String           description;

    private List<DqdModelBean> models = new ArrayList<>();

    public DqdSystemBeanBuilder code(String code)
    {
        this.code = code;
        return this;
    }

    public DqdSystemBeanBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public DqdSystemBeanBuilder description(String description)
    {
        this.description = description;
        return this;
    }

    public DqdSystemBeanBuilder model(DqdModelBean model)
    {
        this.models.add(model);
        return this;
    }

    public DqdSystemBeanBuilder models(List<DqdModelBean> models)
    {
        this.models.addAll(models);
        return this;
    }

    /**
     * Code, name and description stay null on the bean unless their setters were called.
     */
    public DqdSystemBean build()
    {
        DqdSystemBean systemBean = new DqdSystemBean();
        systemBean.setCode(code);
        systemBean.setName(name);
        systemBean.setDescription(description);
        systemBean.setModels(models.toArray(new DqdModelBean[models.size()]));

        return systemBean;
    }

}
