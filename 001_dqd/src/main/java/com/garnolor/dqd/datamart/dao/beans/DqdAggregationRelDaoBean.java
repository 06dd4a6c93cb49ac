/*
 * Holds the pair of IDs that links an aggregation to a master entity, either filled through
 * setters or copied from the two configuration objects.
 */
package com.garnolor.dqd.datamart.dao.beans;

import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdMasterEntity;

/**
 * Represents relation between master entity and summary in the database.
 */
public class DqdAggregationRelDaoBean {

    private long aggregationId;

    private long masterEntityId;

    public DqdAggregationRelDaoBean() {
        // Do nothing.
    }

    public DqdAggregationRelDaoBean(DqdAggregation aggregation, DqdMasterEntity masterEntity) {
        // Only the IDs are copied, so later changes to the configuration objects do not reach this
        // bean. Both arguments must not be null.
        aggregationId = aggregation.getId();
        masterEntityId = masterEntity.getId();
    }

    public long getAggregationId() {
        return aggregationId;
    }

    public void setAggregationId(long aggregationId) {
        this.aggregationId = aggregationId;
    }

    public long getMasterEntityId() {
        return masterEntityId;
    }

    public void setMasterEntityId(long masterEntityId) {
        this.masterEntityId = masterEntityId;
    }
}
