/*
 * Builds a runnable processing for one configured system. It creates a local plan executor
 * provider factory from the context, registers it with the context's process context in a service
 * registry for the task factory, and wraps the configuration in a system runtime. That runtime and
 * the remaining arguments are then handed to DqdProcessing.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdProcessingFactory;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.internal.engine.model.DqdSystemRtm;
import com.garnolor.dqd.internal.engine.process.dqc.DqdLocalPlanExecutorProviderFactory;
import com.garnolor.dqd.internal.engine.process.tasks.DqdTaskFactory;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.util.Map;

/**
 * Implementation of the {@link IDqdProcessingFactory} interface.
 */
public class DqdProcessingFactory implements IDqdProcessingFactory {
    
    @Override
    public IDqdRunnableProcessing createSystemProcessing(IDqdContext configCtx, IDqdConfiguration.IDqdSystem system, Map<String, String> parameters, DqdDatamart datamart, IDqdDrillThrough drillThrough,
            IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider dateProvider, IDqdRuntimePreferences preferences) throws DqdException {
        DqdLocalPlanExecutorProviderFactory planExecutorProviderFactory = new DqdLocalPlanExecutorProviderFactory(configCtx);
        
        DqdProcServices services = new DqdProcServices();
        // Services are registered before the task factory is built from them.
        services.addService(configCtx.getProcessContext());
        services.addService(planExecutorProviderFactory);
        // The same drill-through object goes both into the system runtime and into DqdProcessing,
        // which wraps it again for its own drill-through phase.
        IDqdSystemRtm systemRtm = new DqdSystemRtm(configCtx, planExecutorProviderFactory, new DqdTaskFactory(services), system, drillThrough);
        
        return new DqdProcessing(systemRtm, parameters, datamart, drillThrough, dateProvider, preferences);
    }
    
}
