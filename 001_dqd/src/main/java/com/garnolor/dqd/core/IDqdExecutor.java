package com.garnolor.dqd.core;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.internal.engine.process.IDqdProcessingInfo;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.util.Date;
import java.util.List;

/**
 * Thread pool used for processing of data quality.
 */
public interface IDqdExecutor {

    /**
     * Runs runnable in thread pool.
     *
     * @param taskName task name
     * @param runnable runnable
     *
     * @return task handle
     */
    IDqdTaskHandle run(String taskName, IDqdRunnableProcessing runnable) throws DqdException;

    /**
     * Gets list of current tasks. Returned list can not be null.
     *
     * @return list of current tasks
     */
    List<IDqdTaskHandle> getTasks();

    /**
     * Gets task by its Id.
     *
     * @param taskId Id of task
     *
     * @return task
     */
    IDqdTaskHandle getTaskById(long taskId);

    /**
     * Stops this thread pool. All running processings will be terminated.
     */
    void stop();

    /**
     * Reports whether the executor is idle. Check it before stop if running processings should not
     * be cut off, since stop terminates them.
     */
    boolean isIdle();

    /**
     * Task handle for currently running or finished process.
     */
    public interface IDqdTaskHandle {

        /**
         * Gets ID of current task.
         *
         * @return ID of current task
         */
        long getId();

        /**
         * Gets name of current task.
         *
         * @return name of current task
         */
        String getName();

        /**
         * Gets current task status.
         *
         * @return current task status
         */
        DqdTaskStatus getStatus();

        /**
         * Gets task result.
         *
         * @return task result or null if task is not finished
         */
        DqdTaskResult getResult();

        /**
         * Gets timestamp when task started.
         *
         * @return timestamp when task started or null if user abort was requested when task is still waiting for start
         */
        Date getStartTimestamp();

        /**
         * Gets timestamp when task finished.
         *
         * @return timestamp when task finished or null if task is not finished yet
         */
        Date getFinishTimestamp();

        /**
         * Gets subtask list. Task handle gives only overall task status and result. Each individual subtask can provide
         * further detailed information about processed data. For example there are several rules within single task.
         * Each rule provides information about count of total and found failures.
         *
         * @return list of current sub task status and result
         */
        List<IDqdProcessingInfo> getSubtasks();

        /**
         * Waits until task is finished.
         *
         * @return task result
         *
         * @throws InterruptedException if thread is interrupted while waiting
         */
        DqdTaskResult waitFor() throws InterruptedException;

    }
}
