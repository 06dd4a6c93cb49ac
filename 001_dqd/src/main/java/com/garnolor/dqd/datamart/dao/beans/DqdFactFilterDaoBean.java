package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.core.IDqdConfiguration;

/**
 * One combination of filter values of a model, a row of its T_F_DIM table. The values follow the
 * order of the model's filters.
 */
public class DqdFactFilterDaoBean {

    private Long id;
    private Long modelId;
    private boolean active;
    private String[] values;

    /**
     * Creates an inactive combination of the given number of unset values.
     */
    public DqdFactFilterDaoBean(int filterCount) {
        values = new String[filterCount];
    }

    /**
     * Creates an active combination of the model; the array is kept, not copied.
     */
    public DqdFactFilterDaoBean(IDqdConfiguration.IDqdSourceModel model, String[] values) {
        this.modelId = model.getId();
        this.values = values;
        this.active = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String[] getValues() {
        return values;
    }

    public void setValue(int index, String value) {
        values[index] = value;
    }
}
