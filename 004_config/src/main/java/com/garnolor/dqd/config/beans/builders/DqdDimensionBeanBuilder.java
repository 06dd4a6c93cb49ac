/*
 * Builds a DqdDimensionBean from its code, name, description, a main-dimension flag and an ordered
 * list of result entries, with every setter returning the builder for chaining. Results can be
 * added one by one from raw strings, as ready beans, or as whole lists; build copies them into a
 * new array.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqd.config.beans.DqdDimensionBean;
import com.garnolor.dqd.config.beans.DqdDimensionBean.DqdDimensionResultBean;

import java.util.ArrayList;
import java.util.List;

public class DqdDimensionBeanBuilder
{
    private String            code;

    private String            name;

    private String            description;

    /**
     * Defaults to false, so a dimension is only marked main when mainDimension(true) is called.
     */
    private boolean           mainDimension;

    private List<DqdDimensionResultBean> results = new ArrayList<>();

    public DqdDimensionBeanBuilder code(String code)
    {
        this.code = code;
        return this;
    }

    public DqdDimensionBeanBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public DqdDimensionBeanBuilder description(String description)
    {
        this.description = description;
        return this;
    }

    public DqdDimensionBeanBuilder mainDimension(boolean mainDimension)
    {
        this.mainDimension = mainDimension;
        return this;
    }

    /**
     * Convenience overload that creates the DqdDimensionResultBean itself from the three strings;
     * each call appends a new entry even if the code repeats.
     */
    public DqdDimensionBeanBuilder result(String code, String name, String description)
    {
        DqdDimensionResultBean result = new DqdDimensionResultBean();
        result.setCode(code);
        result.setName(name);
        result.setDescription(description);
        this.results.add(result);
        return this;
    }

    public DqdDimensionBeanBuilder result(DqdDimensionResultBean result)
    {
        this.results.add(result);
        return this;
    }

    public DqdDimensionBeanBuilder results(List<DqdDimensionResultBean> results)
    {
        this.results.addAll(results);
        return this;
    }

    public DqdDimensionBean build()
    {
        DqdDimensionBean dimensionBean = new DqdDimensionBean();
        dimensionBean.setCode(code);
        dimensionBean.setName(name);
        dimensionBean.setDescription(description);
        dimensionBean.setMainDimension(mainDimension);
        dimensionBean.setResults(results.toArray(new DqdDimensionResultBean[results.size()]));

        return dimensionBean;
    }

}
