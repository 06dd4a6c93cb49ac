/*
 * Reports task progress: start and finish, detail text, a volume figure, warnings, and nested
 * subtasks.
 */
package com.garnolor.dqd.commons;

public interface IDqdProcessingReporter {
    public void taskStarted();

    public void taskFinished();

    public void setDetail(String detail);

    public void setVolumeMeasure(long sz);

    public IDqdProcessingReporter createSubtask(String name);

    public void warn(String s, Throwable t);
}
