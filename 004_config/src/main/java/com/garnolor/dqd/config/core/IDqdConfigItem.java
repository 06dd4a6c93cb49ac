package com.garnolor.dqd.config.core;

/**
 * Top-level interface for all configurable items. Currently it does not define any method.
 */
public interface IDqdConfigItem extends IHasCode {
}
