/*
 * Marker interface for effective date provider configs; it declares no methods.
 */
package com.garnolor.dqd.config.core;

public interface IDqdEffectiveDateProviderConfig {
}
