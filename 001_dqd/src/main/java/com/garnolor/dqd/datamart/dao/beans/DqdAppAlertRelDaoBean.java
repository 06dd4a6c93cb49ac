package com.garnolor.dqd.datamart.dao.beans;

/**
 * Represents relation between application alert and dimension combination in the database.
 */
public class DqdAppAlertRelDaoBean {

    private Long alertId;

    private Long dimCombId;

    /**
     * Used when the bean is filled through setters.
     */
    public DqdAppAlertRelDaoBean() {
        // create empty bean
    }

    /**
     * Either ID may be null. Nothing here checks that they refer to existing rows.
     */
    public DqdAppAlertRelDaoBean(Long alertId, Long dimCombId) {
        this.alertId = alertId;
        this.dimCombId = dimCombId;
    }

    public Long getAlertId() {
        return alertId;
    }

    public void setAlertId(Long alertId) {
        this.alertId = alertId;
    }

    public Long getDimCombId() {
        return dimCombId;
    }

    public void setDimCombId(Long dimCombId) {
        this.dimCombId = dimCombId;
    }

}
