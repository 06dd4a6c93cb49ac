package com.garnolor.dqd.client.core;

import com.garnolor.dqd.client.model.DqdDatamartDefinitionDTO;
import com.garnolor.dqd.client.model.DqdDatamartExistsResponseDTO;
import com.garnolor.dqd.client.model.DqdFactProcessingDTO;

import java.util.List;

/**
 * Manage DQ data marts
 */
public interface IDqdDatamartManagementClient {
    /**
     * Clear the datamart from all user data it contains
     */
    void clearDatamart(DqdDatamartDefinitionDTO datamartDefinitionDTO);

    /**
     * Drop a datamart
     */
    void deleteDatamart(DqdDatamartDefinitionDTO datamartDefinitionDTO);

    /**
     * Create a new datamart
     */
    void createDatamart(DqdDatamartDefinitionDTO datamartDefinitionDTO);

    /**
     * Delete fact captured for a particular data processing
     */
    void deleteProcessing(DqdDatamartDefinitionDTO datamartDefinitionDTO, long factProcessingId);

    /**
     * Read data captured processings for the datamart
     * @param datamartDefinitionDTO datamart to read processings for
     * @return list of processings DQ captured for given datamart
     */
    List<DqdFactProcessingDTO> listProcessings(DqdDatamartDefinitionDTO datamartDefinitionDTO);

    /**
     * Check if a datamart exists in the DataMart Service.
     */
    DqdDatamartExistsResponseDTO datamartExists(DqdDatamartDefinitionDTO datamartDefinitionDTO);
}
