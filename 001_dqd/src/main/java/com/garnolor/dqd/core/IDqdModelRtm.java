package com.garnolor.dqd.core;

import java.util.Collection;

/**
 * Runtime model of data quality processing. It contains all necessary information to run processing.
 */
public interface IDqdModelRtm {

    /**
     * Gets all systems.
     * 
     * @return systems
     */
    Collection<IDqdSystemRtm> getSystems();

    /**
     * Gets system by its code.
     * 
     * @param code system code
     * 
     * @return system
     */
    IDqdSystemRtm getSystemByCode(String code);
}
