/*
 * Builds a configuration from a config bean in a single static call, then rejects it if the
 * validation context collected any errors.
 */
package com.garnolor.dqd.datamart;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.DqdEngineConfigValidationContext;
import com.garnolor.dqd.core.IDqdContext;

public class DqdConfigurationProvider {

    public static DqdConfiguration provideConfiguration(DqdConfigBean configBean, IDqdContext context)
            throws DqdConfigException {

        IDqdConfigValidationContext validationContext = new DqdEngineConfigValidationContext(context);
        DqdConfiguration config = new DqdConfiguration(configBean, validationContext);

        // The error check comes after construction because the constructor is given the validation
        // context to record problems into; when any error is recorded, no configuration is
        // returned and the exception carries the configuration file name and every collected
        // error.
        if (validationContext.hasErrors()) {
            throw new DqdConfigException(validationContext.getConfigFileName(), validationContext.getErrors());
        }

        return config;
    }
}
