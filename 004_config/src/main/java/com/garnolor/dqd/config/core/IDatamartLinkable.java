package com.garnolor.dqd.config.core;

/**
 * Interface for every object that can be linked to datamart database.
 */
public interface IDatamartLinkable {

    /**
     * Saves ID of this object linked to datamart database.
     *
     * @param id datamart ID of this object
     */
    void setId(Long id);

    /**
     * Get datamart ID of this object.
     */
    Long getId();

    /**
     * Clear ID.
     */
    void clearId();
}
