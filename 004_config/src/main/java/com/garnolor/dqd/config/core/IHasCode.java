package com.garnolor.dqd.config.core;

/**
 * Config item identified by a code for linking and reference.
 */
public interface IHasCode {

    /**
     * DqdDimensionBase keys its duplicate-result check on this code.
     */
    String getCode();
}
