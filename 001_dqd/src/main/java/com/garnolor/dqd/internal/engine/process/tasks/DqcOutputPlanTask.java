/*
 * Task that writes output through a plan, by delegating to an IDqdHolderProviderRtm built at
 * configuration time. The nested Provider turns a DqcOutputPlanTaskBean into that runtime: it
 * copies the plan name into a PlanDataOutputBean, obtains a plan data output factory for it, and
 * lets that factory build the runtime from the context, the plan executor service and the source
 * model. At run time the task only forwards the holder provider and progress reporter.
 */
package com.garnolor.dqd.internal.engine.process.tasks;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.dt.PlanDataOutputBean;
import com.garnolor.dqd.config.tasks.output.beans.DqcOutputPlanTaskBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dt.PlanDataOutputFactoryProvider;

import java.util.Collections;

public class DqcOutputPlanTask implements IDqdProcessingTask<IDqdRunnableProcessing> {
    private IDqdHolderProviderRtm holderProviderRtm;

    public DqcOutputPlanTask(IDqdHolderProviderRtm holderProviderRtm) {
        this.holderProviderRtm = holderProviderRtm;
    }

    public String getName() {
        return "FullOutputPlan";
    }

    @Override
    public void run(IDqdRunnableProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
        // The first argument is passed as null and the parameter map is always empty; the
        // processing passed to this task is not forwarded.
        holderProviderRtm.run(null, holderProvider, Collections.emptyMap(), progressReporter);
    }

    public static class Provider implements IDqdOutputRecordsTaskProvider<DqcOutputPlanTaskBean, DqcOutputPlanTask> {
        @Override
        public Class<DqcOutputPlanTaskBean> getConfigType() {
            return DqcOutputPlanTaskBean.class;
        }

        @Override
        public boolean supportsProcessing(Class<? extends IDqdProcessing> processingType) {
            // Accepts IDqdRunnableProcessing and any of its subtypes.
            return IDqdRunnableProcessing.class.isAssignableFrom(processingType);
        }

        @Override
        public DqcOutputPlanTask createTask(DqcOutputPlanTaskBean configuration, IDqdConfiguration.IDqdSourceModel createData, IDqdContext context,
                                            DqdProcServices services) throws DqdConfigException {

            PlanDataOutputFactoryProvider factoryProvider = new PlanDataOutputFactoryProvider();
            PlanDataOutputBean outputBean = new PlanDataOutputBean();
            outputBean.setPlanFileName(configuration.getDqcPlan());
            // The cast requires createFactory to return a DqdPlanDataOutputFactory for this bean;
            // any other factory type fails here with a ClassCastException.
            PlanDataOutputFactoryProvider.DqdPlanDataOutputFactory factory = (PlanDataOutputFactoryProvider.DqdPlanDataOutputFactory) factoryProvider.createFactory(outputBean);

            // The plan executor provider factory comes from the shared services, so it must be
            // registered there before tasks are created.
            IDqdHolderProviderRtm holderProviderRtm = factory.create(context, services.getService(IDqdPlanExecutorProviderFactory.class), createData);
            return new DqcOutputPlanTask(holderProviderRtm);
        }
    }
}
