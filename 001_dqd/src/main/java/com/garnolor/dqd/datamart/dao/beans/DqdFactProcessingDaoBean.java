package com.garnolor.dqd.datamart.dao.beans;

import java.util.Date;
import java.util.Objects;

/**
 * One processing of a system, stored in F_PRCSNG. Beans are equal when all three fields are
 * equal, as they serve as map keys.
 */
public class DqdFactProcessingDaoBean {

    private Long id;
    private Long systemId;
    private Date timestamp;

    public DqdFactProcessingDaoBean() {
        // Do nothing.
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DqdFactProcessingDaoBean)) {
            return false;
        }
        DqdFactProcessingDaoBean other = (DqdFactProcessingDaoBean) obj;
        return Objects.equals(id, other.id) && Objects.equals(systemId, other.systemId) && Objects.equals(timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, systemId, timestamp);
    }
}
