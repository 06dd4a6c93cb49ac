/*
 * Runs management operations on a datamart described by a DqdDatamartDefinitionDTO: create, clear,
 * delete, delete one processing, list processings and an existence check. Every public operation
 * goes through doDatamartActivity. It builds a new data source and db layer from the DTO, creates
 * a version validator, runs the operation's lambda and then disposes of the validator. The lambda
 * gets a DatamartHolder that builds the DqdDatamart and loads its configuration only on first
 * access, so operations that consult only the validator never build it. Clear, delete and the two
 * processing operations first require a non-empty, valid schema.
 */
package com.garnolor.dqd.internal.rest.services;

import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.core.persistence.v2.AtaDbOrderBy;
import com.garnolor.dqc.commons.sql.DataSourceConfiguration;
import com.garnolor.dqc.commons.sql.DataSourceImpl;
import com.garnolor.dqc.commons.sql.DatabaseDriver;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.secure.SymmetricSecureUtils;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.client.model.DqdDatamartDefinitionDTO;
import com.garnolor.dqd.client.model.DqdFactProcessingDTO;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.datamart.DqdDatamart;
import com.garnolor.dqd.datamart.dao.DqdFactProcessingDao;
import com.garnolor.dqd.datamart.dao.beans.DqdFactProcessingDaoBean;
import com.garnolor.dqd.datamart.db.DqdDbLayer;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidator;
import com.garnolor.dqd.datamart.db.versioning.DqdDatamartVersionValidatorFactory;
import com.garnolor.dqd.internal.engine.DqdSimpleContext;
import com.garnolor.dqd.internal.rest.exceptions.DqdRestMissingDatamartException;
import com.garnolor.dqd.internal.rest.exceptions.DqdRestNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Implementation of {@link IDatamartManagementService}.
 */
@Service
public class DatamartManagementService implements IDatamartManagementService {

    /** Shared simple context. */
    private final DqdSimpleContext ctx;

    /**
     * Version written to the version table by clearDatamart; it is fixed once, when the service is
     * constructed.
     */
    private final VersionInfo version;

    /**
     * Creates new service instance.
     */
    public DatamartManagementService() {
        // One context is shared by every call, passed to the db layer, the validator factory and
        // configuration loading.
        this.ctx = new DqdSimpleContext();
        this.version = DqdDatamartVersionValidator.getNonDevActualVersion();
    }

    @Override
    public void clearDatamart(DqdDatamartDefinitionDTO datamartInfo) throws DqdException {
        // Order matters here: the version table is reset and a version row is added before the
        // data is cleared, and finishVersionUpgrade is reached only if clearing succeeds.
        doDatamartActivity(datamartInfo, (datamartHolder, validator) -> {
            validateCurrentExistingDatamart(validator);
            validator.clearVersionTable();
            validator.addVersion(version, "Datamart cleared from management service.", false);
            datamartHolder.getDatamart().clearDatamart();
            validator.finishVersionUpgrade(version);
            return null;
        });
    }

    @Override
    public void deleteDatamart(DqdDatamartDefinitionDTO datamartInfo) throws DqdException {
        doDatamartActivity(datamartInfo, (datamartHolder, validator) -> {
            validateCurrentExistingDatamart(validator);
            // The version table is dropped before the datamart tables. getDatamart also loads the
            // configuration at this point, because the holder initializes on first access.
            validator.deleteVersionTable();
            datamartHolder.getDatamart().deleteDatamartTables();
            return null;
        });
    }

    @Override
    public void createDatamart(DqdDatamartDefinitionDTO datamartInfo) throws DqdException {
        doDatamartActivity(datamartInfo, (datamartHolder, validator) -> {
            // Unlike the other operations, there is no empty-schema check first, and validate is
            // called with true rather than the false used for an existing datamart.
            validator.validate(true);
            datamartHolder.getDatamart();
            //touching datamartHolder initializes the datamart
            return null;
        });
    }

    @Override
    public void deleteProcessing(DqdDatamartDefinitionDTO datamartInfo, long processingId) throws DqdException {
        doDatamartActivity(datamartInfo, (datamartHolder, versionValidator) -> {
            validateCurrentExistingDatamart(versionValidator);
            DqdDatamart datamart = datamartHolder.getDatamart();
            DqdConfiguration cfg = datamartHolder.getConfiguration();
            // A missing configuration is reported as not found (404 through the controller
            // advice), whereas listProcessings treats the same case as an empty result.
            if (cfg == null) throw new DqdRestNotFoundException("There is no configuration deployed.");
            datamart.deleteProcessing(processingId, cfg);
            return null;
        });
    }

    @Override
    public List<DqdFactProcessingDTO> listProcessings(DqdDatamartDefinitionDTO datamartInfo) throws DqdException {
        return doDatamartActivity(datamartInfo, (datamartHolder, versionValidator) -> {
            validateCurrentExistingDatamart(versionValidator);
            DqdDatamart datamart = datamartHolder.getDatamart();
            DqdConfiguration cfg = datamartHolder.getConfiguration();
            if (cfg == null) return Collections.emptyList();
            // An empty filter map selects every processing, sorted newest first by the
            // prcsng_tmstp column, all read inside one transaction.
            List<DqdFactProcessingDaoBean> processings = datamart.computeInTransaction(trans -> {
                DqdFactProcessingDao processsingDao = trans.getFactProcesssingDao();
                return processsingDao.find(Collections.emptyMap(), new AtaDbOrderBy("prcsng_tmstp", AtaDbOrderBy.AtaDbSortType.DESC));
            });
            return mapToDto(processings, cfg);
        });
    }

    @Override
    public boolean datamartExists(DqdDatamartDefinitionDTO datamartInfo) throws DqdException {
        // Here existence only means a non-empty schema. No version validation runs and the holder
        // is never touched, so no datamart or configuration is loaded.
        return doDatamartActivity(datamartInfo, (datamartHolder, versionValidator) -> !versionValidator.isSchemaEmpty());
    }

    /**
     * An empty schema is reported as a missing datamart (400 DATAMART_MISSING) before
     * validate(false) gets a chance to report version problems.
     */
    private void validateCurrentExistingDatamart(DqdDatamartVersionValidator validator) throws DqdException {
        if (validator.isSchemaEmpty()) {
            throw new DqdRestMissingDatamartException("Datamart is missing. No tables were found.");
        }
        validator.validate(false);
    }

    /**
     * Keeps the input order. Each processing's system id is matched against the configuration's
     * systems; if no system matches, the DTO gets a null system name.
     */
    private List<DqdFactProcessingDTO> mapToDto(List<DqdFactProcessingDaoBean> processings, DqdConfiguration cfg) {
        List<DqdFactProcessingDTO> processingsDTOs = new ArrayList<>();
        for (DqdFactProcessingDaoBean processing : processings) {
            DqdFactProcessingDTO processingDTO = new DqdFactProcessingDTO();
            processingDTO.setId(processing.getId());
            String systemName = cfg.getSystems().stream()
                    .filter(s -> s.getId().equals(processing.getSystemId()))
                    .map(IDqdConfiguration.IDqdSystem::getName)
                    .findAny()
                    .orElse(null);
            processingDTO.setSystemName(systemName);
            processingDTO.setProcessingTime(processing.getTimestamp().toInstant());
            processingsDTOs.add(processingDTO);
        }
        return processingsDTOs;
    }

    /**
     * The password in the DTO is encrypted and is decrypted only here. The driver class name feeds
     * both the configuration and the DatabaseDriver.
     */
    private IDataSource createDataSource(DqdDatamartDefinitionDTO datamartInfo) {
        //data source
        String driverClassName = datamartInfo.getJdbcDriver();
        DataSourceConfiguration config = new DataSourceConfiguration(
                driverClassName,
                null,
                datamartInfo.getJdbcUrl(),
                datamartInfo.getUserName(),
                SymmetricSecureUtils.decryptString(datamartInfo.getPassword())
        );
        return DataSourceImpl.create(config, new DatabaseDriver(driverClassName));
    }

    private void safeClose(DqdDatamartVersionValidator validator) {
        if (validator != null) {
            validator.dispose();
        }
    }

    /**
     * If the validator factory throws, validator stays null and safeClose skips disposal.
     * Otherwise the validator is disposed on both normal return and exception.
     */
    private <T> T doDatamartActivity(DqdDatamartDefinitionDTO datamart, DatamartFunction<T> function) throws DqdException {
        IDataSource dataSource = createDataSource(datamart);
        AtaDbLayer dbLayer = DqdDbLayer.createDbLayer(dataSource, datamart.getDatamartPrefix(), ctx);
        DqdDatamartVersionValidator validator = null;
        try {
            validator = DqdDatamartVersionValidatorFactory.create(dataSource, datamart.getDatamartPrefix(), ctx);
            // A new holder is made per call, so the configuration is loaded again on every
            // operation instead of being cached across requests.
            return function.apply(new DatamartHolder(dbLayer), validator);
        } finally {
            safeClose(validator);
        }
    }

    /**
     * Datamart holder resolves datamart instance and configuration lazily.
     */
    private class DatamartHolder {
        private DqdDatamart datamart;
        private DqdConfiguration configuration;
        /**
         * A separate flag is needed because loadConfig may return null; a null configuration must
         * still count as loaded and must not trigger another load.
         */
        private boolean initialized = false;
        private final AtaDbLayer dbLayer;

        private DatamartHolder(AtaDbLayer dbLayer) {
            this.dbLayer = dbLayer;
        }

        /**
         * Loads at most once per holder. If loadConfig throws, initialized stays false and the
         * next access tries again. Filters and drill-through are set up only when a configuration
         * was found.
         */
        private synchronized void ensureInitialized() throws DqdException {
            if (!initialized) {
                datamart = new DqdDatamart(dbLayer);
                configuration = datamart.loadConfig(ctx);
                if (configuration != null) {
                    datamart.initFilters(configuration);
                    datamart.initDrillThrough(configuration);
                }
                initialized = true;
            }
        }

        public DqdDatamart getDatamart() throws DqdException {
            ensureInitialized();
            return datamart;
        }

        public DqdConfiguration getConfiguration() throws DqdException {
            ensureInitialized();
            return configuration;
        }
    }

    /**
     * A custom interface is used because the lambdas throw the checked DqdException, which
     * java.util.function.BiFunction does not allow.
     */
    @FunctionalInterface
    private interface DatamartFunction<T> {
        T apply(DatamartHolder datamartHolder, DqdDatamartVersionValidator validator) throws DqdException;
    }
}
