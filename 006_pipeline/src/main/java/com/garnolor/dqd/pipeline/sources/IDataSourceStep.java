/*
 * Declares the one operation a pipeline data-source step offers: run with a holder provider, a run
 * context and a progress reporter.
 */
package com.garnolor.dqd.pipeline.sources;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.core.IDqdRunContext;

public interface IDataSourceStep {

    void run(IDqdHolderProvider holderProvider, IDqdRunContext ctx, IDqdProcessingReporter progressReporter) throws DqdException;
}
