package com.garnolor.dqd.commons.factory;

/**
 * Provider of {@link IDqdRuntimeFactory factory} which is instantiated at runtime.
 *
 * @param <T> Input type of transformation/filter
 * @see IDqdRuntimeFactory
 */
public interface IDqdRuntimeFactoryProvider<T> {

    /**
     * Returns type of supported input/filter object supported by factory.
     * Returned type should match input/filter {@link Class class} provided to {@link #createFactory(Object)}.
     *
     * @return type of supported input/filter object supported by factory
     */
    public Class<T> supports();

    /**
     * Creates factory of transformation/filter which is instantiated at runtime.
     *
     * @param t transformation/filter
     * @return factory of transformation/filter
     */
    public IDqdRuntimeFactory createFactory(T t);

}
