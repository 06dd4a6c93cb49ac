// Stand-in for the host platform: a record could not be passed to or from a plan.
package com.garnolor.dqc.tasks.common.online;

public class ProcessingException extends Exception {
    public ProcessingException(String message) {
        super(message);
    }
}
