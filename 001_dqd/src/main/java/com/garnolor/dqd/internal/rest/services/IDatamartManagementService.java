package com.garnolor.dqd.internal.rest.services;

import com.garnolor.dqd.client.model.DqdDatamartDefinitionDTO;
import com.garnolor.dqd.client.model.DqdFactProcessingDTO;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.util.List;

/**
 * Service to access datamart.
 */
public interface IDatamartManagementService {

    /**
     * Deletes a datamart. This physically deletes all DQD objects from a subschema defined by datamartInfo.
     * @param datamartInfo target datamart
     * @throws DqdException if something goes wrong
     */
    void deleteDatamart(DqdDatamartDefinitionDTO datamartInfo) throws DqdException;

    /**
     * Clears a datamart. This removes the data from the datamart tables and resets the datamart version.
     * @param datamartInfo target datamart
     * @throws DqdException if something goes wrong
     */
    void clearDatamart(DqdDatamartDefinitionDTO datamartInfo) throws DqdException;

    /**
     * Creates a datamart. This initializes all DQD objects in a subschema defined by datamartInfo.
     * @param datamartInfo target datamart
     * @throws DqdException if something goes wrong
     */
    void createDatamart(DqdDatamartDefinitionDTO datamartInfo) throws DqdException;

    /**
     * Deletes a processing from a datamart.
     * @param datamartInfo target datamart
     * @param processingId id of processing to delete
     * @throws DqdException if something goes wrong
     */
    void deleteProcessing(DqdDatamartDefinitionDTO datamartInfo, long processingId) throws DqdException;

    /**
     * Lists existing processings for given datamart.
     * @param datamartInfo target datamart
     * @return list of processings
     * @throws DqdException if something goes wrong
     */
    List<DqdFactProcessingDTO> listProcessings(DqdDatamartDefinitionDTO datamartInfo) throws DqdException;

    /**
     * Checks if a datamart exists.
     * @param datamartInfo target datamart
     * @return true if a datamart exists
     * @throws DqdException if something goes wrong
     */
    boolean datamartExists(DqdDatamartDefinitionDTO datamartInfo) throws DqdException;
}
