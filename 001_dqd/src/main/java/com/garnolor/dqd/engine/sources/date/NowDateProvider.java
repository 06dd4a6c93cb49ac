/*
 * Effective date provider that returns the current system time, taken anew at every call, and
 * ignores both the system and the parameters.
 */
package com.garnolor.dqd.engine.sources.date;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.util.Date;
import java.util.Map;

/**
 * Processing date is today.
 *
 */
public class NowDateProvider implements IDqdEffectiveDateProviderFactory.IDqdEffectiveDateProvider {
    @Override
    public Date getEffectiveDate(IDqdConfiguration.IDqdSystem system, Map<String, Object> parameters) throws DqdException {
        return new Date();
    }

    /**
     * Returns null because this provider reads no input parameter.
     */
    @Override
    public DqdEffectiveDataProviderInput expectedInputParamater() {
        return null;
    }

}
