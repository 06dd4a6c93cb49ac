/*
 * Plain bean for one dashboard item. Every field starts null from the no-arg constructor and is
 * written and read only through the accessors, with no checks or derived values. The item points
 * to a user through a string id and to an aggregation through its numeric id.
 */
package com.garnolor.dqd.datamart.dao.beans;

/**
 * A dashboard item of a user or of the administrator.
 */
public class DqdAppDashboardDaoBean {

    private Long id;
    private String userId;
    private String type;
    private String location;
    private Long aggregationId;
    /**
     * Options are held as one opaque string; this bean does not parse them.
     */
    private String options;
    /**
     * Position is a Long object, so a position that was never set reads as null rather than zero.
     */
    private Long position;

    public DqdAppDashboardDaoBean() {
        // Do nothing.
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Long getAggregationId() {
        return aggregationId;
    }

    public void setAggregationId(Long aggregationId) {
        this.aggregationId = aggregationId;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }
}
