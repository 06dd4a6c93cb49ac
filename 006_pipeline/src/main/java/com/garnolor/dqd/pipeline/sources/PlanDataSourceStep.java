/*
 * Adapts a plan-based data source to the step interface. The constructor builds the runtime source
 * once from the source configuration, and each run call delegates to it with an empty parameter
 * map.
 */
package com.garnolor.dqd.pipeline.sources;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.sources.PlanDataSourceBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdRunContext;
import com.garnolor.dqd.engine.sources.PlanDataSourceFactoryProvider;
import com.garnolor.dqd.internal.factory.IDqdHolderProviderRtmFactory;

import java.util.Collections;

public class PlanDataSourceStep implements IDataSourceStep {

    /**
     * Built once in the constructor and reused by every run call.
     */
    private final IDqdHolderProviderRtm dataSource;

    public PlanDataSourceStep(IDqdContext context, IDqdPlanExecutorProviderFactory planExecutorProviderfactory, IDqdTaskFactory<IDqdProcessing> taskFactory, IDqdConfiguration.IDqdSourceModel config) throws DqdException {
        // The configuration bean is cast to PlanDataSourceBean, so a non-null bean of another type
        // fails here with a ClassCastException.
        IDqdHolderProviderRtmFactory sourceFactory = (IDqdHolderProviderRtmFactory) new PlanDataSourceFactoryProvider().createFactory(((PlanDataSourceBean) (Object) config.getSourceConfigBean()));
        dataSource = sourceFactory.create(context, planExecutorProviderfactory, config);
    }

    @Override
    public void run(IDqdHolderProvider holderProvider, IDqdRunContext ctx, IDqdProcessingReporter progressReporter) throws DqdException {
        // The runtime source takes the context before the holder provider, the reverse of this
        // method's order, and gets no extra parameters.
        dataSource.run(ctx, holderProvider, Collections.emptyMap(), progressReporter);
    }
}
