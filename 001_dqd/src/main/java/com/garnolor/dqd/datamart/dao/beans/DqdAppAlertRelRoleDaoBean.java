/*
 * Pairs an alert ID with a role name and defines value equality on exactly those two fields. Beans
 * with equal pairs count as duplicates in hash-based collections.
 */
package com.garnolor.dqd.datamart.dao.beans;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents relation between application alert and role.
 */
public class DqdAppAlertRelRoleDaoBean {

    private Long alertId;
    private String role;

    public DqdAppAlertRelRoleDaoBean() {
        // create empty bean
    }

    public DqdAppAlertRelRoleDaoBean(Long alertId, String role) {
        this.alertId = alertId;
        this.role = role;
    }

    public Long getAlertId() {
        return alertId;
    }

    public void setAlertId(Long alertId) {
        this.alertId = alertId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal beans always produce the same hash
        // code, as hash sets and maps require.
        return new HashCodeBuilder().append(alertId).append(role).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a
        // NullPointerException.
        if (!(obj instanceof DqdAppAlertRelRoleDaoBean)) {
            return false;
        }
        DqdAppAlertRelRoleDaoBean oth = (DqdAppAlertRelRoleDaoBean) obj;
        // EqualsBuilder treats two null fields as equal, so two empty beans compare equal.
        return new EqualsBuilder().append(alertId, oth.getAlertId()).append(role, oth.getRole()).isEquals();
    }

}
