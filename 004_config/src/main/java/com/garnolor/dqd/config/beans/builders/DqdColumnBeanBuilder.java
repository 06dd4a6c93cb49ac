/*
 * Collects a column's name, label and data type through chained setters and copies them onto a new
 * DqdColumnBean in build; any value never set stays null.
 */
package com.garnolor.dqd.config.beans.builders;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqd.config.beans.DqdColumnBean;

public class DqdColumnBeanBuilder
{
    private String            name;

    private String            label;

    private DataType type;

    public DqdColumnBeanBuilder name(String name)
    {
        this.name = name;
        return this;
    }

    public DqdColumnBeanBuilder label(String label)
    {
        this.label = label;
        return this;
    }

    public DqdColumnBeanBuilder type(DataType type)
    {
        this.type = type;
        return this;
    }

    /**
     * Each call makes a separate bean, so the builder can be reused to produce copies.
     */
    public DqdColumnBean build()
    {
        DqdColumnBean columnBean = new DqdColumnBean();
        columnBean.setName(name);
        columnBean.setLabel(label);
        columnBean.setType(type);

        return columnBean;
    }

}
