/*
 * Single-flag holder; exists starts false, so an answer that was never set reads as not existing.
 */
package com.garnolor.dqd.client.model;

/**
 * Answer whether a datamart exists.
 */
public class DqdDatamartExistsResponseDTO {

    private boolean exists;

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
}
