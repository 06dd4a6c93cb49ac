/*
 * Holds one role's two application-wide boolean flags. Both start as false on a new bean.
 */
package com.garnolor.dqd.datamart.dao.beans;

/**
 * Represents attribute role settings for the application.
 */
public class DqdAppRoleSettingsDaoBean {

    private String role;

    private boolean roleManagement;

    private boolean applicationSettings;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isRoleManagement() {
        return roleManagement;
    }

    public void setRoleManagement(boolean roleManagement) {
        this.roleManagement = roleManagement;
    }

    /**
     * Reads the applicationSettings field, which setApplicationSettings writes.
     */
    public boolean isApplicationSetting() {
        return applicationSettings;
    }

    public void setApplicationSettings(boolean applicationSettings) {
        this.applicationSettings = applicationSettings;
    }
}
