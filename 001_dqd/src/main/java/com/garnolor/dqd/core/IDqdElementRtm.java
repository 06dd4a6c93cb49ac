package com.garnolor.dqd.core;

/**
 * Runtime model linking to configuration model.
 */
public interface IDqdElementRtm<C> {

    /**
     * Gets element code from configuration model. E.g. "revenue".
     * 
     * @return element code
     */
    String getCode();

    /**
     * Gets linked configuration model element.
     * 
     * @return configuration object
     */
    C getConfig();
}
