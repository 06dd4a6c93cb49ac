package com.garnolor.dqd.internal.factory;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;

/**
 * Factory for creation of runtime model data holder
 */
public interface IDqdHolderProviderRtmFactory extends IDqdRuntimeFactory {

    /**
     * Creation of runtime model data holder
     *
     * @param planExecutor executor of processing - plan or workflow. Generally should create data holder
     *                     in same runtime env.
     * @param sourceModel  model data holder source
     * @return runtime model data holder for given model
     * @throws DqdConfigException in case of configuration error
     */
    IDqdHolderProviderRtm create(
            IDqdContext context, IDqdPlanExecutorProviderFactory planExecutor, IDqdConfiguration.IDqdSourceModel sourceModel)
            throws DqdConfigException;
}
