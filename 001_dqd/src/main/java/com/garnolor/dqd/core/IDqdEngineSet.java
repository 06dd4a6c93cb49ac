package com.garnolor.dqd.core;

import java.util.List;

/**
 * Backend service that serves as registry for IDqdEngine implementations. It provides find and access to all running
 * engine instances. Each engine instance is identified by unique name and label when it is available.
 */
public interface IDqdEngineSet {
    /**
     * Finds engine instance by engine name. If specified name cannot match any engine instance then NULL value is
     * returned.
     * 
     * @param engineName is an unique name of searched engine instance
     * @return engine instance
     */
    IDqdEngine getEngineByName(String engineName);

    /**
     * Gets all registered engine instances. Each engine instance is identified by unique name and label when it is
     * available.
     * 
     * @return list of named engines
     */
    List<IDqdNamedEngine> getEngines();

    /**
     * Holds data instance and metadata for registered engine implementation.
     */
    interface IDqdNamedEngine {

        /**
         * Gets associated engine instance.
         * 
         * @return engine instance
         */
        IDqdEngine getEngine();

        /**
         * Get registration name of engine represented by this metadata record.
         * 
         * @return registration name
         */
        String getName();

        /**
         * Gets label of engine represented by this metadata record or null if engine has no label defined.
         * 
         * @return label of underlying engine
         */
        String getLabel();
    }

}
