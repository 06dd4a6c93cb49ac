package com.garnolor.dqd.core;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.engine.process.IDqdRuntimePreferences;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.util.Map;

/**
 * Builds the runnable for one system processing without starting it. The result is of the type
 * IDqdExecutor.run accepts, and all inputs come from the caller.
 */
public interface IDqdProcessingFactory {
    /**
     * Creates processing runnable.
     *
     * @param context context
     * @param system system
     * @param runtimeParameters parameters that user passed to processing
     * @param datamart datamart
     * @param drillThrough drill through implementation
     * @param effectiveDateProvider effective date provider
     * @param runtimePreferences runtime preferences
     *
     * @return runnable processing
     */
    IDqdRunnableProcessing createSystemProcessing(IDqdContext context, IDqdConfiguration.IDqdSystem system,
            Map<String, String> runtimeParameters, DqdDatamart datamart, IDqdDrillThrough drillThrough,
            IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider effectiveDateProvider,
            IDqdRuntimePreferences runtimePreferences)
            throws DqdException;
}
