package com.garnolor.dqd.internal.factory;

import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactoryProvider;
import com.garnolor.dqd.engine.sources.PlanDataSourceFactoryProvider;
import com.garnolor.dqd.engine.sources.date.ParameterDateProviderFactoryProvider;
import com.garnolor.dqd.engine.sources.date.PlanDateProviderFactoryProvider;
import com.garnolor.dqd.internal.engine.dimensions.DqdGenericDimensionFactoryProvider;
import com.garnolor.dqd.internal.engine.dimensions.DqdMainDimensionFactoryProvider;
import com.garnolor.dqd.internal.engine.process.dt.PlanDataOutputFactoryProvider;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory of factories - used to create implementations of defined factory interface for concrete bean instance
 */
public class DqdRuntimeFactory {

    private static final Map<Class<?>, IDqdRuntimeFactoryProvider<?>> FACTORY_PROVIDERS = new HashMap<>();

    /**
     * Registration of base factories
     */
    static {
        registerFactory(new PlanDataSourceFactoryProvider());
        registerFactory(new PlanDataOutputFactoryProvider());
        registerFactory(new PlanDateProviderFactoryProvider());
        registerFactory(new ParameterDateProviderFactoryProvider());
        registerFactory(new DqdMainDimensionFactoryProvider());
        registerFactory(new DqdGenericDimensionFactoryProvider());
    }

    /**
     * Registers factory provider
     *
     * @param factoryAssigner factory provider
     */
    public static void registerFactory(IDqdRuntimeFactoryProvider<?> factoryAssigner) {
        FACTORY_PROVIDERS.put(factoryAssigner.supports(), factoryAssigner);
    }

    /**
     * Retrieve of factory adapted to the specified bean
     *
     * @param bean bean, factory for which we want to retrieve
     * @return instance of factory specific for concrete bean
     */
    public static <T extends IDqdRuntimeFactory, U> T retrieveAdaptedFactory(U bean) {
        if (bean == null) {
            return null;
        }
        IDqdRuntimeFactoryProvider<?> factoryProvider = FACTORY_PROVIDERS.get(bean.getClass());
        if (factoryProvider == null) {
            throw new IllegalStateException(MessageFormat.format("Internal error: there is no such factory for bean of type {0}", bean.getClass().toString()));
        }
        @SuppressWarnings("unchecked")
        IDqdRuntimeFactoryProvider<U> typedFactoryProvider = (IDqdRuntimeFactoryProvider<U>) factoryProvider;
        IDqdRuntimeFactory factory = typedFactoryProvider.createFactory(bean);
        @SuppressWarnings("unchecked")
        T adaptedFactory = (T) factory;
        return adaptedFactory;
    }


}
