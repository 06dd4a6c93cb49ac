package com.garnolor.dqd.commons.process;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;

import java.util.Map;

/**
 * Factory object for plan executor providers.
 */
public interface IDqdPlanExecutorProviderFactory {

    /** Creates new instance of executor provider with given configuration */
    IDqdPlanExecutorProvider createPlanExecutorProvider(String id, Map<String,String> persistance) throws DqdConfigException;
}
