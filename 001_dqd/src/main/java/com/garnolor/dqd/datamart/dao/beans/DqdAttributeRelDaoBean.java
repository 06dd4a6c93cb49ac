/*
 * Holds the pair of IDs that links an attribute to a table column, either filled through setters
 * or passed to the two-argument constructor.
 */
package com.garnolor.dqd.datamart.dao.beans;

/**
 * Represents relation between attribute and column in the table.
 */
public class DqdAttributeRelDaoBean {

    /**
     * Both IDs are primitives, so an empty bean reads 0 for each.
     */
    private long attributeId;

    private long attColId;

    public DqdAttributeRelDaoBean() {
        // Do nothing.
    }

    public DqdAttributeRelDaoBean(long attributeId, long attColId) {
        this.attributeId = attributeId;
        this.attColId = attColId;
    }

    public long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(long attributeId) {
        this.attributeId = attributeId;
    }

    public long getAttColId() {
        return attColId;
    }

    public void setAttColId(long attColId) {
        this.attColId = attColId;
    }
}
