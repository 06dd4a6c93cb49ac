package com.garnolor.dqd.internal.factory;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.engine.sources.date.DqdEffectiveDataProviderInput;

import java.util.Date;
import java.util.Map;

/**
 * Factory for providers effective date value
 */
public interface IDqdEffectiveDateProviderFactory extends IDqdRuntimeFactory {

    /**
     * Creation of effective date provider
     *
     * @return created effective date provider instance
     */
    IDqdEffectiveDateProvider create(IDqdContext context) throws DqdConfigException;

    /**
     * Effective/reference date retrieval
     */
    interface IDqdEffectiveDateProvider {

        /**
         * Retrieve effective date for given system code and factory/provider specific additional parameters
         *
         * @param system         system for which effective date should be computed
         * @param factoryContext provider specific additional parameters
         * @return effective/reference date
         */
        Date getEffectiveDate(IDqdConfiguration.IDqdSystem system, Map<String, Object> factoryContext) throws DqdException;

        /**
         * Retrieve what kind of input parameters factory expects otherwise pass those arguments
         * as {@code null} or {@link java.util.Collections#emptyMap()}
         *
         * @return argument collection as {@link DqdEffectiveDataProviderInput}
         */
        DqdEffectiveDataProviderInput expectedInputParamater();
    }
}
