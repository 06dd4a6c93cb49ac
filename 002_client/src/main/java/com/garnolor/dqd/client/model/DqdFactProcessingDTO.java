/*
 * Mutable holder of an id, a system name and an Instant, with no defaults or checks.
 */
package com.garnolor.dqd.client.model;

import java.time.Instant;

/**
 * One processing stored in a datamart.
 */
public class DqdFactProcessingDTO {

    /**
     * Boxed Long, so the id can be null, as it is until setId runs.
     */
    private Long id;
    private String systemName;
    private Instant processingTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public Instant getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(Instant processingTime) {
        this.processingTime = processingTime;
    }
}
