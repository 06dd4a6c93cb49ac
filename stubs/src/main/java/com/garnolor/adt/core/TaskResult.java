// Stand-in for the host platform: the outcome of a workflow task, OK or failed with an exception.
package com.garnolor.adt.core;

public class TaskResult {

    public static final TaskResult OK_RESULT = new TaskResult(null);

    private final Throwable exception;

    public TaskResult(Throwable exception) {
        this.exception = exception;
    }

    public boolean isOk() {
        return exception == null;
    }

    public Throwable getException() {
        return exception;
    }
}
