/*
 * Assembles a DqdModelBean from identifying strings, a source and an output holder-provider
 * configuration, a list of entity beans, one aggregations bean and a list of filters. Scalar
 * setters overwrite the previous value while entity and filter methods append, so calling
 * aggregations twice keeps only the last bean but calling entity twice keeps both. build copies
 * the lists into new arrays and passes the other values through unchanged, nulls included.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqd.config.beans.DqdEntityBean;
import com.garnolor.dqd.config.beans.DqdModelBean;
import com.garnolor.dqd.config.beans.DqdModelBean.DqdAggregationsBean;
import com.garnolor.dqd.config.beans.DqdModelBean.DqdFilterBean;
import com.garnolor.dqd.config.core.IDqdHolderProviderConfig;

import java.util.ArrayList;
import java.util.List;

public class DqdModelBeanBuilder
{
    private String               code;

    private String               name;

    private String               description;

    private IDqdHolderProviderConfig     source;

    private IDqdHolderProviderConfig     output;

    private List<DqdEntityBean>  entities           = new ArrayList<>();

    /**
     * Held as a single bean rather than a list, and left null on the model unless aggregations is
     * called.
     */
    private DqdAggregationsBean  aggregations;

    private List<DqdFilterBean>  filters      = new ArrayList<>();

    public DqdModelBeanBuilder code(String code)
    {
        this.code = code;
        return this;
    }

    public DqdModelBeanBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public DqdModelBeanBuilder description(String description)
    {
        this.description = description;
        return this;
    }

    public DqdModelBeanBuilder source(IDqdHolderProviderConfig source)
    {
        this.source = source;
        return this;
    }

    public DqdModelBeanBuilder output(IDqdHolderProviderConfig output)
    {
        this.output = output;
        return this;
    }

    public DqdModelBeanBuilder entity(DqdEntityBean entity)
    {
        this.entities.add(entity);
        return this;
    }

    public DqdModelBeanBuilder entities(List<DqdEntityBean> entities)
    {
        this.entities.addAll(entities);
        return this;
    }

    public DqdModelBeanBuilder aggregations(DqdAggregationsBean aggregations)
    {
        this.aggregations = aggregations;
        return this;
    }

    /**
     * Creates a DqdFilterBean from the given name and column name, then appends it after any
     * filters already added.
     */
    public DqdModelBeanBuilder filter(String name, String columnName)
    {
        DqdFilterBean filter = new DqdFilterBean();
        filter.setName(name);
        filter.setColumnName(columnName);

        this.filters.add(filter);
        return this;
    }

    public DqdModelBeanBuilder filter(DqdFilterBean filter)
    {
        this.filters.add(filter);
        return this;
    }

    public DqdModelBeanBuilder filters(List<DqdFilterBean> filters)
    {
        this.filters.addAll(filters);
        return this;
    }

    /**
     * Entities and filters become arrays sized to the lists at this moment; later additions to the
     * builder do not change this bean's arrays.
     */
    public DqdModelBean build()
    {
        DqdModelBean modelBean = new DqdModelBean();
        modelBean.setCode(code);
        modelBean.setName(name);
        modelBean.setDescription(description);
        modelBean.setSource(source);
        modelBean.setOutput(output);
        modelBean.setEntities(entities.toArray(new DqdEntityBean[entities.size()]));
        modelBean.setAggregations(aggregations);
        modelBean.setFilters(filters.toArray(new DqdFilterBean[filters.size()]));

        return modelBean;
    }

}
