package com.garnolor.dqd.core;

import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.util.Map;

/**
 * Provider of holders for retrieving dimension values from data source. Runtime model defines abstraction over data
 * sources. Each data source is not directly coupled with object used for configuration. E.g. we can use same data
 * source in different systems and we don't want to create duplication in configuration when linking same data source
 * into different systems.
 */
public interface IDqdHolderProviderRtm {

    /**
     * Runs holder provider. Result of run is one or more holders which were streamed into
     * {@code holderProvider}.
     * 
     * @param runContext run context
     * @param holderProvider holder provider that will process holders sent from data provider runtime
     * @param param parameters
     * @param reporter reporter of occurred problems
     * 
     * @throws DqdException if exception occurs
     */
    void run(IDqdRunContext runContext, IDqdHolderProvider holderProvider, Map<String, Object> param, IDqdProcessingReporter reporter)
            throws DqdException;

}
