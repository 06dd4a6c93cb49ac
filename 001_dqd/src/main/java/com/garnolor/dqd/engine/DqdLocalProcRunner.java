/*
 * Runs processing in the local JVM. `main` hands a stateless callback object, the raw arguments
 * and a standard-output logger to `DqdProcessingRunner`. The callbacks are: `createHandle`, which
 * supplies a handle; `createRuntime`, which builds a model runtime; `runSystem`, which executes
 * one system; and `finish`, which releases the handle. The model runtime and the tasks it creates
 * share one local plan executor provider factory. That factory is registered in a services
 * registry alongside the process context taken from the shared components.
 */
package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.core.IDqdModelRtm;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.internal.engine.model.DqdModelRtm;
import com.garnolor.dqd.internal.engine.process.DqdProcessing;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.dqc.DqdLocalPlanExecutorProviderFactory;
import com.garnolor.dqd.internal.engine.process.tasks.DqdTaskFactory;

public class DqdLocalProcRunner {

    public static void main(String[] args) {
        DqdProcessingRunner.main(new DqdLocalProcRunner.TheRunnable(), args, StdOutLogger.INSTANCE);
    }

    private static class TheRunnable implements DqdProcessingRunner.IDqdProcRunnable<Object> {

        TheRunnable() {

        }

        /**
         * The callback object is its own handle because it holds no state, which is why `finish`
         * below has nothing to release.
         */
        public Object createHandle(DqdProcessingComponents components) {
            return this;
        }

        public IDqdModelRtm createRuntime(Object handle, DqdProcessingComponents components) throws DqdException {
            // One factory instance goes both into the services registry and into `DqdModelRtm`, so
            // the model and the tasks built by `DqdTaskFactory` use the same plan executor
            // provider.
            DqdLocalPlanExecutorProviderFactory planExecutorProviderFactory = new DqdLocalPlanExecutorProviderFactory(components.context);

            DqdProcServices services = new DqdProcServices();
            // Services are registered before the task factory is built because `DqdTaskFactory`
            // receives the registry in its constructor.
            services.addService(components.context.getProcessContext());
            services.addService(planExecutorProviderFactory);

            DqdTaskFactory taskFactory = new DqdTaskFactory(services);

            return new DqdModelRtm(components.context, planExecutorProviderFactory, components.dqdConfiguration, taskFactory, components.drillThrough);
        }

        public void runSystem(Object handle, DqdProcessingComponents components, IDqdSystemRtm systemRtm, IDqdProcessingReporter progressReporter) throws DqdException {
            // Each call builds a fresh `DqdProcessing` from the given system runtime plus the
            // parameters, datamart, drill-through, date provider and preferences of the shared
            // components; a `DqdException` from the run propagates to the caller.
            IDqdRunnableProcessing processing =
                    new DqdProcessing(systemRtm, components.params, components.datamart, components.drillThrough, components.dateProvider, components.preferences);
            processing.run(progressReporter);
        }

        public void finish(Object handle) {

        }

    }

}
