/*
 * Turns a rule instance bean into its runtime by dispatching on the bean's exact class. The
 * constructor registers five providers, each keyed by the class it reports through supports().
 * retrieveAdaptedFactory finds the provider for a bean and asks it for a factory. createRuntime
 * then has that factory build the runtime from the held services and the given record format.
 */
package com.garnolor.dqd.eval.factory;

import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;
import com.garnolor.dqd.eval.rules.factory.CopyRuleInstanceFactoryProvider;
import com.garnolor.dqd.eval.rules.factory.ExpressionRuleInstanceFactoryProvider;
import com.garnolor.dqd.eval.rules.factory.IDqdRuleRuntimeFactory;
import com.garnolor.dqd.eval.rules.factory.IDqdRuleRuntimeFactoryProvider;
import com.garnolor.dqd.eval.rules.factory.MultiEntityExpressionRuleInstanceFactoryProvider;
import com.garnolor.dqd.eval.rules.factory.PlanRuleInstanceFactoryProvider;
import com.garnolor.dqd.eval.rules.factory.SimpleExpressionRuleInstanceFactoryProvider;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class DqdEvalRuntimeFactory implements IDqdEvalRuntimeFactory {
    /**
     * Keyed by exact class. Lookups use getClass(), so a subclass of a supported bean class finds
     * no provider and takes the error path.
     */
    private final Map<Class<?>, IDqdRuleRuntimeFactoryProvider<?>> factoryProviders = new HashMap<>();
    private final DqdProcServices services;

    public DqdEvalRuntimeFactory(DqdProcServices services) {
        this.services = services;

        this.registerFactory(new CopyRuleInstanceFactoryProvider());

        this.registerFactory(new SimpleExpressionRuleInstanceFactoryProvider());
        this.registerFactory(new ExpressionRuleInstanceFactoryProvider());
        this.registerFactory(new MultiEntityExpressionRuleInstanceFactoryProvider());
        this.registerFactory(new PlanRuleInstanceFactoryProvider());
    }

    public void registerFactory(IDqdRuleRuntimeFactoryProvider<?> factoryAssigner) {
        // A provider reporting a class that is already registered replaces the earlier provider.
        this.factoryProviders.put(factoryAssigner.supports(), factoryAssigner);
    }

    public <T extends IDqdRule.IDqdRuleInstance> IDqdRuleRuntimeFactory retrieveAdaptedFactory(T bean) {
        if (bean == null) {
            // A null bean yields null instead of a factory.
            return null;
        }
        IDqdRuleRuntimeFactoryProvider<?> factoryProvider = this.factoryProviders.get(bean.getClass());
        if (factoryProvider == null) {
            // Reached for any bean class that no registered provider reports through supports().
            throw new IllegalStateException(MessageFormat.format("Internal error: there is no such factory for bean of type {0}", new Object[]{bean.getClass()}));
        }

        // The unchecked cast matches because the provider was stored under the bean's own class,
        // so its type parameter agrees with T.
        IDqdRuleRuntimeFactoryProvider<T> typedFactoryProvider = (IDqdRuleRuntimeFactoryProvider<T>) factoryProvider;
        return typedFactoryProvider.createFactory(bean);
    }

    @Override
    public <T extends IDqdRule.IDqdRuleInstance> IDqdRuleRuntimeBase createRuntime(T bean, DqdProcRecordFormat format) throws DqdConfigException {
        // Passes the services given at construction, so every runtime from this factory shares
        // them.
        return this.<T>retrieveAdaptedFactory(bean)
                .createRuntime(this.services, format);
    }
}
