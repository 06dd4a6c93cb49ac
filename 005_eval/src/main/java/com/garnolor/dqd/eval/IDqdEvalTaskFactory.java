/*
 * Names the task factory specialised to IDqdProcessing. It adds no members of its own.
 */
package com.garnolor.dqd.eval;

import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;

public interface IDqdEvalTaskFactory extends IDqdTaskFactory<IDqdProcessing> {
}
