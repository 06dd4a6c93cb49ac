/*
 * Result of a task: its result code together with an optional exception, which is null when there
 * is none.
 */
package com.garnolor.dqd.core;

import com.garnolor.dqc.commons.util.ExceptionUtil;

public class DqdTaskResult {

    private final DqdTaskResultCode resultCode;
    private final Throwable exception;

    public DqdTaskResult(DqdTaskResultCode resultCode, Throwable exception) {
        this.resultCode = resultCode;
        this.exception = exception;
    }

    public DqdTaskResultCode getResultCode() {
        return resultCode;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }

    public String getExceptionMessage() {
        // Builds its text with ExceptionUtil.collectStackTrace rather than Throwable.getMessage.
        return ExceptionUtil.collectStackTrace(exception);
    }
}
