/*
 * Runs a fixed list of tasks in order as one task. Each child gets its own subtask reporter,
 * created from the caller's reporter and named after the child.
 */
package com.garnolor.dqd.commons.tasks;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.util.List;

public class DqdCompositeTask<P extends IDqdProcessing> implements IDqdProcessingTask<P> {
    /**
     * The list accepts tasks typed for any supertype of P, so general tasks can sit beside
     * P-specific ones. The list is stored as passed, not copied.
     */
    private final List<IDqdProcessingTask<? super P>> tasks;
    private final String name;

    public DqdCompositeTask(List<IDqdProcessingTask<? super P>> tasks, String name) {
        this.tasks = tasks;
        this.name = name;
    }

    @Override
    public void run(P processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
        for (IDqdProcessingTask<? super P> task : tasks) {
            // If a child throws, its taskFinished is never called and the remaining tasks do not
            // run. An empty list reports nothing.
            IDqdProcessingReporter pr = progressReporter.createSubtask(task.getName());
            pr.taskStarted();
            task.run(processing, holderProvider, pr);
            pr.taskFinished();
        }
    }

    @Override
    public String getName() {
        return name;
    }
}
