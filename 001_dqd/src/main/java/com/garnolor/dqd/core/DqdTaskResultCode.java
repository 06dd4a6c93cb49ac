/*
 * Codes a DqdTaskResult carries: OK, FAILURE or ABORTED.
 */
package com.garnolor.dqd.core;

public enum DqdTaskResultCode {
    OK, FAILURE, ABORTED
}
