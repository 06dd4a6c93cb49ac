/*
 * Holds per-role flags for one source system, naming the role, the system ID and two boolean
 * permissions.
 */
package com.garnolor.dqd.datamart.dao.beans;

public class DqdAppRoleSystemDaoBean {

    private String role;
    /**
     * Primitive, so a new bean has system ID 0 until setSystemId is called.
     */
    private long systemId;
    /**
     * Both flags are primitives that start as false.
     */
    private boolean dqResult;
    private boolean recordSample;

    public DqdAppRoleSystemDaoBean() {

    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public boolean isRecordSample() {
        return recordSample;
    }

    public void setRecordSample(boolean recordSample) {
        this.recordSample = recordSample;
    }

    public boolean isDqResult() {
        return dqResult;
    }

    public void setDqResult(boolean dqResult) {
        this.dqResult = dqResult;
    }
}
