/*
 * Lifecycle states of a task; isFinished is true only for FINISHED_OK, FINISHED_FAILURE and
 * ABORTED, so ABORTING still counts as unfinished.
 */
package com.garnolor.dqd.core;

public enum DqdTaskStatus {
    WAITING,
    RUNNING,
    FINISHED_OK,
    FINISHED_FAILURE,
    ABORTING,
    ABORTED;

    public boolean isFinished() {
        return this == FINISHED_OK || this == FINISHED_FAILURE || this == ABORTED;
    }
}
