/*
 * Validation context that takes its configuration file name from the given IDqdContext and looks
 * up services in its own registry by class. A plan-rule validator is registered only when the
 * given context both supports processing and allows plan-rule validation.
 */
package com.garnolor.dqd.core;

import com.garnolor.dqc.commons.registry.ServiceRegistry;
import com.garnolor.dqd.config.core.DqdConfigValidationContextBase;
import com.garnolor.dqd.config.rules.IDqdPlanRuleValidator;
import com.garnolor.dqd.internal.engine.rules.DqdPlanRuleValidator;

public class DqdEngineConfigValidationContext extends DqdConfigValidationContextBase {

    private final ServiceRegistry serviceRegistry = new ServiceRegistry();
    private final String configFileName;

    public DqdEngineConfigValidationContext(IDqdContext configCtx) {
        configFileName = configCtx.getCurrentConfigurationArtifact();

        if(configCtx.supportProcessing() && configCtx.validatePlanRules()) {
            this.serviceRegistry.registerService(IDqdPlanRuleValidator.class, new DqdPlanRuleValidator(configCtx));
        }
    }

    /**
     * Each service is registered under its own class.
     */
    public <T> T getComponentService(Class<T> serviceClass) {
        return serviceRegistry.findService(serviceClass);
    }

    @Override
    public String getConfigFileName() {
        return configFileName;
    }
    
}
