package com.garnolor.dqd.internal.rest.controllers;

import com.garnolor.dqd.client.model.DqdDatamartDefinitionDTO;
import com.garnolor.dqd.client.model.DqdDatamartExistsResponseDTO;
import com.garnolor.dqd.client.model.DqdFactProcessingDTO;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.internal.rest.exceptions.DqdRestBadRequestException;
import com.garnolor.dqd.internal.rest.services.IDatamartManagementService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Dqd datamart management controller
 */
@RestController
@RequestMapping("/datamart")
public class DqdDatamartManagementController {

    private final IDatamartManagementService datamartManagementService;

    /**
     * Datamart management controller constructor
     *
     * @param datamartManagementService datamart management service
     */
    public DqdDatamartManagementController(IDatamartManagementService datamartManagementService) {
        this.datamartManagementService = datamartManagementService;
    }

    /**
     * Clears datamart - remove all records from the datamart
     *
     * @param datamart datamart definition information
     * @throws DqdException in case of fail
     */
    @PostMapping("/clear")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void clearDatamart(@RequestBody DqdDatamartDefinitionDTO datamart) throws DqdException {
        validateParameters(datamart);
        datamartManagementService.clearDatamart(datamart);
    }

    /**
     * Deletes datamart - removes every datamart entity. This operation can not be undone
     *
     * @param datamart datamart definition information
     * @throws DqdException in case of fail
     */
    @PostMapping("/delete")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteDatamart(@RequestBody DqdDatamartDefinitionDTO datamart) throws DqdException {
        validateParameters(datamart);
        datamartManagementService.deleteDatamart(datamart);
    }

    /**
     * Creates datamart
     *
     * @param datamart datamart definition information
     * @throws DqdException in case of fail
     */
    @PostMapping("/create")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void createDatamart(@RequestBody DqdDatamartDefinitionDTO datamart) throws DqdException {
        validateParameters(datamart);
        datamartManagementService.createDatamart(datamart);
    }

    /**
     * Retrieve if datamart is already created on provided database
     *
     * @param datamart datamart definition information
     * @return datamart exist response
     * @throws DqdException in case of fail
     */
    @PostMapping("/exists")
    public DqdDatamartExistsResponseDTO datamartExists(@RequestBody DqdDatamartDefinitionDTO datamart) throws DqdException {
        validateParameters(datamart);
        boolean datamartExists = datamartManagementService.datamartExists(datamart);

        DqdDatamartExistsResponseDTO response = new DqdDatamartExistsResponseDTO();
        response.setExists(datamartExists);
        return response;
    }

    /**
     * Delete fact processing from the datamart - removes every entity related to this processing.
     * This operation can not be undone
     *
     * @param datamart     datamart definition information
     * @param processingId id of the processing
     * @throws DqdException in case of fail
     */
    @DeleteMapping("/processing/{processingId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteProcessing(@RequestBody DqdDatamartDefinitionDTO datamart, @PathVariable Long processingId) throws DqdException {
        validateParameters(datamart);
        datamartManagementService.deleteProcessing(datamart, processingId);
    }

    /**
     * Retrieve list of fact processing present in the datamart
     *
     * @param datamart datamart definition information
     * @return list of present fact processing
     * @throws DqdException in case of fail
     */
    @PostMapping("/processing/list")
    public List<DqdFactProcessingDTO> listProcessings(@RequestBody DqdDatamartDefinitionDTO datamart) throws DqdException {
        validateParameters(datamart);
        return datamartManagementService.listProcessings(datamart);
    }

    private void validateParameters(DqdDatamartDefinitionDTO datamart) {
        List<String> invalidProperties = new ArrayList<>();
        validatePropertyNotEmpty(invalidProperties, "jdbcUrl", datamart.getJdbcUrl());
        validatePropertyNotEmpty(invalidProperties, "jdbcDriver", datamart.getJdbcDriver());
        validatePropertyNotEmpty(invalidProperties, "userName", datamart.getUserName());
        validatePropertyNotNull(invalidProperties, "password", datamart.getPassword());

        if (!invalidProperties.isEmpty()) {
            throw new DqdRestBadRequestException("These fields are invalid: " + invalidProperties);
        }
    }

    private void validatePropertyNotEmpty(List<String> invalidProperties, String propertyName, String value) {
        if (value == null || value.isEmpty()) {
            invalidProperties.add(propertyName);
        }
    }

    private void validatePropertyNotNull(List<String> invalidProperties, String propertyName, String value) {
        if (value == null) {
            invalidProperties.add(propertyName);
        }
    }
}
