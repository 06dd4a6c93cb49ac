/*
 * Holds per-role flags for one source model, naming the role, the model ID and two boolean
 * permissions.
 */
package com.garnolor.dqd.datamart.dao.beans;

public class DqdAppRoleModelDaoBean {

    private String role;
    /**
     * Primitive, so a new bean has model ID 0 until setModelId is called.
     */
    private long modelId;
    /**
     * Both flags are primitives that start as false.
     */
    private boolean dqResult;
    private boolean recordSample;

    public DqdAppRoleModelDaoBean() {

    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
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
