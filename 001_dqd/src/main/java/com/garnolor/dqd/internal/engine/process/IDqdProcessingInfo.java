package com.garnolor.dqd.internal.engine.process;

import java.util.Date;
import java.util.List;

/**
 * Information showing the processing states.
 * It is a tree to represent a breakdown into subtasks.
 *
 */
public interface IDqdProcessingInfo {

    String getName();

    String getDetail();

    Date getStartTimestamp();

    Date getFinishTimestamp();

    /**
     * Usual measure is a number of records being processed on this unit.
     *
     * @return records processed in this unit
     */
    long getVolumeMeasure();

    /**
     * Children in the processing tree; each child describes one subtask of this unit.
     */
    List<IDqdProcessingInfo> getSubtasks();
}
