/*
 * Marker interface for source models' source and output holder configs, with no methods.
 */
package com.garnolor.dqd.config.core;

public interface IDqdHolderProviderConfig {
}
