/*
 * Declares a named unit of work that runs against a processing object, with access to holders and
 * a progress reporter. Failures are raised as DqdException.
 */
package com.garnolor.dqd.commons.tasks;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;

public interface IDqdProcessingTask<P extends IDqdProcessing> {
    String getName();

    void run(P processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException;
}
