/*
 * Records one node of a tree of processing progress: a name, an optional detail, a volume measure,
 * start and finish times, and child nodes created through createSubtask. Every child shares the
 * root's logger and keeps a link to its parent. That link decides whether start and finish are
 * logged, so the root's own events are never logged. The same object serves both as the reporter
 * handed to processing code and as the info view of its results.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.parameters.DqdRuntimeParameters;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DqdProcessingReporter implements IDqdProcessingReporter, IDqdProcessingInfo {
    /**
     * Read once, when the class loads, from the runtime parameter; later changes to the parameter
     * do not affect logging.
     */
    private static boolean LOG = DqdRuntimeParameters.DQD_EXECUTOR_LOG;
    
    private final String name;
    private String detail;
    /**
     * -1 means no measure has been set.
     */
    private long volumeMeasure = -1;
    private Date startTimestamp;
    private Date endTimestamp;
    private List<IDqdProcessingInfo> children = new ArrayList<IDqdProcessingInfo>();
    private final DqdProcessingReporter parent;
    private final ILogger logger;
    
    public DqdProcessingReporter(String name, ILogger logger) {
        this.parent = null;
        this.name = name;
        this.logger = logger;
    }
    
    private DqdProcessingReporter(DqdProcessingReporter parent, String name, ILogger logger) {
        this.parent = parent;
        this.name = name;
        this.logger = logger;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public Date getStartTimestamp() {
        return startTimestamp;
    }

    @Override
    public Date getFinishTimestamp() {
        return endTimestamp;
    }

    @Override
    public long getVolumeMeasure() {
        return volumeMeasure;
    }

    @Override
    public List<IDqdProcessingInfo> getSubtasks() {
        // Returns a copy, so callers cannot alter the tree through the list.
        return new ArrayList<IDqdProcessingInfo>(children);
    }

    @Override
    public void taskStarted() {
        synchronized (this) {
            // Only the first call records a time, so repeated start or finish calls keep the
            // original timestamps.
            if (startTimestamp == null)
                startTimestamp = new Date();
        }
        if (LOG) {
            if (parent != null) {
                logger.info(MessageFormat.format("Subtask {0} started", name));
            }
        }
    }

    @Override
    public void taskFinished() {
        synchronized (this) {
            if (endTimestamp == null)
                endTimestamp = new Date();
        }
        if (LOG) {
            if (parent != null) {
                logger.info(MessageFormat.format("Subtask {0} finished", name));
            }
        }
    }
    
    @Override
    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setVolumeMeasure(long value) {
        this.volumeMeasure = value;
    }

    @Override
    public IDqdProcessingReporter createSubtask(String name) {
        DqdProcessingReporter child = new DqdProcessingReporter(this, name, logger);
        children.add(child);
        return child;
    }

    @Override
    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }
}
