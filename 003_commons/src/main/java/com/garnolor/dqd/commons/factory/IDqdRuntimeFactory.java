package com.garnolor.dqd.commons.factory;

/**
 * Interface that represents <code>factory</code> of filter/transformation at runtime. Concrete {@link IDqdRuntimeFactory} instance should be provided by corresponding {@link IDqdRuntimeFactoryProvider provider}.
 */
public interface IDqdRuntimeFactory {
}
