package com.garnolor.dqd.datamart;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbIdService;
import com.garnolor.core.persistence.v2.AtaDbLayer;
import com.garnolor.core.persistence.v2.AtaDbTable;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.datamart.dao.DqdAggregationDao;
import com.garnolor.dqd.datamart.dao.DqdAggregationRelDao;
import com.garnolor.dqd.datamart.dao.DqdAppAdminDashboardDao;
import com.garnolor.dqd.datamart.dao.DqdAppAlertDao;
import com.garnolor.dqd.datamart.dao.DqdAppAlertRelDao;
import com.garnolor.dqd.datamart.dao.DqdAppAlertRelRoleDao;
import com.garnolor.dqd.datamart.dao.DqdAppConfigDao;
import com.garnolor.dqd.datamart.dao.DqdAppRoleModelDao;
import com.garnolor.dqd.datamart.dao.DqdAppRoleSettingsDao;
import com.garnolor.dqd.datamart.dao.DqdAppRoleSystemDao;
import com.garnolor.dqd.datamart.dao.DqdAppUserDashboardDao;
import com.garnolor.dqd.datamart.dao.DqdAttributeColDao;
import com.garnolor.dqd.datamart.dao.DqdAttributeDao;
import com.garnolor.dqd.datamart.dao.DqdAttributeRelDao;
import com.garnolor.dqd.datamart.dao.DqdConfigDao;
import com.garnolor.dqd.datamart.dao.DqdDimensionDao;
import com.garnolor.dqd.datamart.dao.DqdDimensionResultDao;
import com.garnolor.dqd.datamart.dao.DqdFactAggregationDao;
import com.garnolor.dqd.datamart.dao.DqdFactInvalidityReasonDao;
import com.garnolor.dqd.datamart.dao.DqdFactProcessingDao;
import com.garnolor.dqd.datamart.dao.DqdFactRuleDao;
import com.garnolor.dqd.datamart.dao.DqdFilterDao;
import com.garnolor.dqd.datamart.dao.DqdInvalidityReasonDao;
import com.garnolor.dqd.datamart.dao.DqdMasterEntityDao;
import com.garnolor.dqd.datamart.dao.DqdModelEntityDao;
import com.garnolor.dqd.datamart.dao.DqdRuleDao;
import com.garnolor.dqd.datamart.dao.DqdRuleInstanceDao;
import com.garnolor.dqd.datamart.dao.DqdRuleInstanceRelDao;
import com.garnolor.dqd.datamart.dao.DqdSourceModelDao;
import com.garnolor.dqd.datamart.dao.DqdSystemDao;
import com.garnolor.dqd.datamart.dao.beans.DqdConfigDaoBean;
import com.garnolor.dqd.datamart.dt.DqdDatamartDrillThrough;
import com.garnolor.dqd.datamart.filters.DqdDatamartFilters;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference;
import com.garnolor.dqd.internal.engine.config.DqdConfigInvalidVersionException;
import com.garnolor.dqd.internal.engine.config.DqdConfigVersionValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Public interface of the DQD datamart.
 * <p/>
 * Creation of this instance registers all datamart tables in the database layer.
 * {@link #initDrillThrough(IDqdConfiguration)} method needs to be called afterwards.
 * <p/>
 * All transactional methods are declared to throw {@link DqdException}.
 */
public class DqdDatamart implements IDqdDatamart {
    private final AtaDbLayer dbLayer;

    /**
     * These are not final because clearDatamart calls initTables again and reassigns them.
     */
    private AtaDbTable configDaoTable;
    private AtaDbTable systemDaoTable;
    private AtaDbTable modelDaoTable;
    private AtaDbTable entityDaoTable;
    private AtaDbTable attributeDaoTable;
    private AtaDbTable attColDaoTable;
    private AtaDbTable attRelDaoTable;
    private AtaDbTable filterDaoTable;
    private AtaDbTable aggregationDaoTable;
    private AtaDbTable dimensionDaoTable;
    private AtaDbTable dimensionResultDaoTable;
    private AtaDbTable masterEntityDaoTable;
    private AtaDbTable aggregationRelDaoTable;
    private AtaDbTable ruleDaoTable;
    private AtaDbTable ruleInstanceDaoTable;
    private AtaDbTable ruleInstanceRelDaoTable;
    private AtaDbTable invalidityReasonDaoTable;
    private AtaDbTable factProcessingDaoTable;
    private AtaDbTable factAggregationDaoTable;
    private AtaDbTable factRuleDaoTable;
    private AtaDbTable factInvalidityReasonDaoTable;

    private AtaDbTable appAlertDaoTable;
    private AtaDbTable appAlertRelRoleTable;
    private AtaDbTable appAlertRelDaoTable;
    private AtaDbTable appUserDashboardDaoTable;
    private AtaDbTable appAdminDashboardDaoTable;
    private AtaDbTable appRoleSystemDaoTable;
    private AtaDbTable appRoleSettingsDaoTable;
    private AtaDbTable appRoleModelDaoTable;
    private AtaDbTable appConfigDaoTable;

    /**
     * These are null until initDrillThrough or initFilters runs, and deleteDatamartTables sets
     * them back to null.
     */
    private DqdDatamartDrillThrough drillThrough;
    private DqdDatamartFilters filters;

    private AtaDbIdService factProcessingIdService;


    /**
     * Only the tables and the ID service are set up here. Drill-through and filters stay null
     * until their init methods run.
     */
    public DqdDatamart(AtaDbLayer dalLayer) throws DqdException {
        dbLayer = dalLayer;
        initTables();
    }

    /**
     * Declares all tables.
     *
     * @throws DqdException if an exception occurs during the registration
     */
    private void initTables() throws DqdException {
        // Any failure stops registration part way, so fields after the failing table keep their
        // previous values (null on first construction).
        try {
            configDaoTable = dbLayer.registerTable(DqdConfigDao.getTableDefinition());
            systemDaoTable = dbLayer.registerTable(DqdSystemDao.getTableDefinition());
            modelDaoTable = dbLayer.registerTable(DqdSourceModelDao.getTableDefinition());
            entityDaoTable = dbLayer.registerTable(DqdModelEntityDao.getTableDefinition());
            attributeDaoTable = dbLayer.registerTable(DqdAttributeDao.getTableDefinition());
            attColDaoTable = dbLayer.registerTable(DqdAttributeColDao.getTableDefinition());
            attRelDaoTable = dbLayer.registerTable(DqdAttributeRelDao.getTableDefinition());
            filterDaoTable = dbLayer.registerTable(DqdFilterDao.getTableDefinition());
            aggregationDaoTable = dbLayer.registerTable(DqdAggregationDao.getTableDefinition());
            dimensionDaoTable = dbLayer.registerTable(DqdDimensionDao.getTableDefinition());
            dimensionResultDaoTable = dbLayer.registerTable(DqdDimensionResultDao.getTableDefinition());
            masterEntityDaoTable = dbLayer.registerTable(DqdMasterEntityDao.getTableDefinition());
            aggregationRelDaoTable = dbLayer.registerTable(DqdAggregationRelDao.getTableDefinition());
            ruleDaoTable = dbLayer.registerTable(DqdRuleDao.getTableDefinition());
            ruleInstanceDaoTable = dbLayer.registerTable(DqdRuleInstanceDao.getTableDefinition());
            ruleInstanceRelDaoTable = dbLayer.registerTable(DqdRuleInstanceRelDao.getTableDefinition());
            invalidityReasonDaoTable = dbLayer.registerTable(DqdInvalidityReasonDao.getTableDefinition());
            factProcessingDaoTable = dbLayer.registerTable(DqdFactProcessingDao.getTableDefinition());
            factAggregationDaoTable = dbLayer.registerTable(DqdFactAggregationDao.getTableDefinition());
            factRuleDaoTable = dbLayer.registerTable(DqdFactRuleDao.getTableDefinition());
            factInvalidityReasonDaoTable = dbLayer.registerTable(DqdFactInvalidityReasonDao.getTableDefinition());
            appAlertDaoTable = dbLayer.registerTable(DqdAppAlertDao.getTableDefinition());
            // The relation-to-role table definition takes the alert table, so the alert table must
            // be registered first.
            appAlertRelRoleTable = dbLayer.registerTable(DqdAppAlertRelRoleDao.getTableDefinition(appAlertDaoTable));
            appAlertRelDaoTable = dbLayer.registerTable(DqdAppAlertRelDao.getTableDefinition());
            appUserDashboardDaoTable = dbLayer.registerTable(DqdAppUserDashboardDao.getTableDefinition());
            appAdminDashboardDaoTable = dbLayer.registerTable(DqdAppAdminDashboardDao.getTableDefinition());
            appRoleSystemDaoTable = dbLayer.registerTable(DqdAppRoleSystemDao.getTableDefinition());
            appRoleModelDaoTable = dbLayer.registerTable(DqdAppRoleModelDao.getTableDefinition());
            appConfigDaoTable = dbLayer.registerTable(DqdAppConfigDao.getTableDefinition());
            appRoleSettingsDaoTable = dbLayer.registerTable(DqdAppRoleSettingsDao.getTableDefinition());
            // The processing ID service is created after the tables and is recreated on every
            // call.
            factProcessingIdService = dbLayer.createDbIdService("id_seq_prcsng", 1);
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }


    /**
     * Initializes drill-through tables.
     *
     * @param configuration configuration whose drill-through tables should be created
     * @throws DqdException if an exception occurs during the initialization
     */
    public void initDrillThrough(IDqdConfiguration configuration) throws DqdException {
        drillThrough = new DqdDatamartDrillThrough(configuration, dbLayer);
    }


    /**
     * Alters drill-through tables according to the changes in the list of processed attributes.
     *
     * @param differencesDT changes in the list of processed attributes
     * @throws DqdException if an exception occurs
     */
    public void alterDrillThrough(List<DqdConfigDifference.DqdConfigDtDiff> differencesDT) throws DqdException {
        // This needs initDrillThrough to have run; otherwise drillThrough is null and the call
        // throws NullPointerException.
        drillThrough.alterDrillThrough(differencesDT);
    }

    /**
     * Initializes the filter tables.
     *
     * @param configuration configuration whose columns should be represented in the tables
     * @throws DqdException if an exception occurs
     */
    public void initFilters(IDqdConfiguration configuration) throws DqdException {
        filters = new DqdDatamartFilters(configuration, dbLayer, this);
    }

    /**
     * Alters filter tables.
     *
     * @param newConfig new configuration containing information about new aggregation columns
     * @param diff      differences in the aggregations
     * @throws DqdException if an exception occurs
     */
    public void alterFilters(IDqdConfiguration newConfig, List<DqdConfigDifference.DqdConfigFilterDiff> diff) throws DqdException {
        // This needs initFilters to have run; otherwise filters is null and the call throws
        // NullPointerException.
        filters.alterFilters(newConfig, diff);
    }


    public void writeConfig(DqdConfiguration configuration) throws DqdException {
        try {
            final DqdWriteConfigTransaction wcTransaction = new DqdWriteConfigTransaction(this, dbLayer.createTransaction());

            // Rollback runs only when writeConfig or commit threw. After a successful commit the
            // flag prevents a rollback.
            boolean ok = false;
            try {
                wcTransaction.writeConfig(configuration);
                wcTransaction.commit();
                ok = true;
            } finally {
                if (!ok) {
                    wcTransaction.rollback();
                }
            }
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Loads the bean of the active configuration.
     *
     * @return the active configuration bean loaded from the datamart,
     * or <code>null</code> if such configuration does not exist
     * @throws DqdConfigException if something's wrong with the active configuration, e.g., if it fails to be parsed
     * @throws DqdException       otherwise
     */
    public DqdConfigBean loadConfigBean() throws DqdException {
        final DqdDatamartTransaction tran = createTransaction();

        boolean ok = false;
        try {
            final DqdConfigDaoBean daoConfigBean = tran.getConfigDao().findActiveConfig();
            // With no active configuration the read-only transaction is committed, not rolled
            // back, and null is returned.
            if (daoConfigBean == null) {
                tran.commit();
                ok = true;
                return null;
            }

            final DqdConfigBean configBean = new DqdConfigBean();
            try {
                final Element configElement = XmlDomUtil.createRootElementFromString(daoConfigBean.getXmlData());
                final String version = DqdConfigVersionValidator.getVersionFromConfig(configElement);
                // The version is checked before the bean is populated, so an unsupported version
                // never fills configBean.
                DqdConfigVersionValidator.validatorActiveConfigurationVersion(version);
                BeanUtil.setUpBean(configBean, configElement);
            } catch (DqdConfigInvalidVersionException e) {
                throw e;
            } catch (Throwable t) {
                throw new DqdConfigException("datamart", t);
            }
            tran.commit();
            ok = true;
            return configBean;
        } finally {
            if (!ok) {
                tran.rollback();
            }
        }
    }

    /**
     * Loads up the active configuration.
     *
     * @param configCtx configuration context
     * @return the active {@link DqdConfiguration configuration} loaded from the datamart
     * @throws DqdException if an exception occurs
     */
    public DqdConfiguration loadConfig(IDqdContext configCtx) throws DqdException {
        try {
            final DqdLoadConfigTransaction lcTransaction = new DqdLoadConfigTransaction(this, dbLayer.createTransaction());

            // This stays null only when an exception is thrown, so the return below is reached
            // only with a loaded configuration.
            DqdConfiguration configuration = null;

            boolean ok = false;
            try {
                configuration = lcTransaction.loadConfig(configCtx);
                lcTransaction.commit();
                ok = true;
            } finally {
                if (!ok) {
                    lcTransaction.rollback();
                }
            }

            return configuration;
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Links the passed configuration with the data contained in this datamart.
     *
     * @param configuration configuration to be linked
     * @param configCtx     configuration context
     * @throws DqdException if an exception occurs
     */
    public void linkConfiguration(DqdConfiguration configuration, IDqdContext configCtx)
            throws DqdException {
        try {
            final DqdLoadConfigTransaction lcTransaction = new DqdLoadConfigTransaction(this, dbLayer.createTransaction());

            boolean ok = false;
            try {
                lcTransaction.linkConfig(configuration);
                lcTransaction.commit();
                ok = true;
            } finally {
                if (!ok) {
                    lcTransaction.rollback();
                }
            }
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }


    /**
     * Creates a transaction for writing process data into the datamart.
     * Drill-through must have been initialized by {@link #initDrillThrough(IDqdConfiguration)}.
     *
     * @return write-processing transaction that can be manipulated with externally until
     * {@link DqdWriteProcessingTransaction#commit()} is called
     * @throws DqdException if an exception occurs during the creation
     */
    public DqdWriteProcessingTransaction createWriteProcessingTransaction() throws DqdException {
        try {
            // This unchecked exception is not wrapped into DqdException. The catch below handles
            // only AtaDbException.
            if (drillThrough == null) {
                throw new IllegalStateException("Cannot writeProcessing - drill-through was not initialized by call to initDrillThrough.");
            }
            // The caller owns the returned transaction and must end it. Nothing here commits or
            // rolls it back.
            final DqdWriteProcessingTransaction wpTransaction = new DqdWriteProcessingTransaction(this, dbLayer.createTransaction());
            return wpTransaction;
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    @Deprecated
    public DqdDatamartTransaction createTransaction() throws DqdException {
        try {
            return new DqdDatamartTransaction(this, dbLayer.createTransaction());
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }


    /**
     * Provides an easy way to execute a business function in transaction.
     * The transaction is opened automatically, passed to the function, and then the transaction is committed.
     * If an exception occurs, the transaction is rollbacked and the exception is forwarded.
     *
     * @param customFunction the business function
     * @param <T>            return type
     * @return whatever the business function returns
     * @throws DqdException exception that occurs due to transaction problems
     */
    public <T> T computeInTransaction(DqdDatamartTransactionFunction<T> customFunction) throws DqdException {
        final DqdDatamartTransaction trans;
        // The flag is assigned inside the try so it is definitely assigned afterwards. The catch
        // always throws.
        boolean ok;
        try {
            trans = new DqdDatamartTransaction(this, dbLayer.createTransaction());
            ok = false;
        } catch (AtaDbException e) {
            // Creation failed, so no transaction exists and nothing is rolled back.
            throw new DqdException(e);
        }
        try {
            // Any exception from the function, checked or unchecked, propagates after the rollback
            // in finally.
            T result = customFunction.apply(trans);
            trans.commit();
            ok = true; // should never get here in case of exception
            return result;
        } finally {
            if (!ok) {
                trans.rollback();
            }
        }
    }


    /**
     * Deletes all data representing a given processing from the datamart.
     *
     * @param processingId ID of the processing to be deleted
     * @param configuration configuration with the processing to be deleted
     * @throws DqdException if an exception occurs
     */
    public void deleteProcessing(long processingId, IDqdConfiguration configuration)
            throws DqdException {
        try {
            final DqdDeleteProcessingTransaction dpTransaction = new DqdDeleteProcessingTransaction(this, dbLayer.createTransaction());
            // This is the same commit-or-rollback pattern as writeConfig. Rollback runs only if
            // deleteProcessing or commit threw.
            boolean ok = false;
            try {
                dpTransaction.deleteProcessing(processingId, configuration);
                dpTransaction.commit();
                ok = true;
            } finally {
                if (!ok) {
                    dpTransaction.rollback();
                }
            }
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }


    /**
     * Deletes all tables in the datamart and creates them anew.
     */
    public void clearDatamart()
            throws DqdException {
        deleteDatamartTables();
        // This re-registers every table, overwrites the table fields and creates a new processing
        // ID service. Drill-through and filters stay null.
        initTables();

        // still needs to call initDrillThrough
    }


    /**
     * Delete all datamart tables
     *
     * @throws DqdException if some tables cannot be deleted
     */
    public void deleteDatamartTables()
            throws DqdException {
        // Copied because the loop removes deleted tables from the list. The registered-tables
        // collection itself is never modified here.
        final List<AtaDbTable> tables = new ArrayList<>(dbLayer.getRegisteredTables());

        AtaDbException problem = null;
        // Tables whose deletion fails are retried until a whole pass deletes nothing.
        while (!tables.isEmpty()) {
            boolean hasDeleted = false;
            for (Iterator<AtaDbTable> iter = tables.iterator(); iter.hasNext(); ) {
                try {
                    AtaDbTable table = iter.next();
                    // A table that fails to delete stays in the list and is retried on the next
                    // pass, since it may succeed once other tables are gone.
                    dbLayer.deleteTable(table);
                    iter.remove();
                    hasDeleted = true;
                } catch (AtaDbException ex) {
                    // Only the last failure is kept, and it is reported if a whole pass makes no
                    // progress.
                    problem = ex;
                }
            }
            // A pass that deletes nothing cannot make further progress. Throwing here stops an
            // endless loop, and the undeleted tables stay in the list.
            if (!hasDeleted) {
                throw new DqdException(problem);
            }
        }

        // drill-through and filters are destroyed
        drillThrough = null;
        // Left null, alterFilters fails until initFilters is called again.
        filters = null;
    }


    /*
     * GETTERS
     */

    public AtaDbTable getConfigDaoTable() {
        return configDaoTable;
    }

    public AtaDbTable getSystemDaoTable() {
        return systemDaoTable;
    }

    public AtaDbTable getModelDaoTable() {
        return modelDaoTable;
    }

    public AtaDbTable getEntityDaoTable() {
        return entityDaoTable;
    }

    public AtaDbTable getAttributeDaoTable() {
        return attributeDaoTable;
    }

    public AtaDbTable getAttColDaoTable() {
        return attColDaoTable;
    }

    public AtaDbTable getAttRelDaoTable() {
        return attRelDaoTable;
    }

    public AtaDbTable getFilterDaoTable() {
        return filterDaoTable;
    }

    public AtaDbTable getAggregationDaoTable() {
        return aggregationDaoTable;
    }

    public AtaDbTable getDimensionDaoTable() {
        return dimensionDaoTable;
    }

    public AtaDbTable getDimensionResultDaoTable() {
        return dimensionResultDaoTable;
    }

    public AtaDbTable getMasterEntityDaoTable() {
        return masterEntityDaoTable;
    }

    public AtaDbTable getAggregationRelDaoTable() {
        return aggregationRelDaoTable;
    }

    public AtaDbTable getRuleDaoTable() {
        return ruleDaoTable;
    }

    public AtaDbTable getRuleInstanceDaoTable() {
        return ruleInstanceDaoTable;
    }

    public AtaDbTable getRuleInstanceRelDaoTable() {
        return ruleInstanceRelDaoTable;
    }

    public AtaDbTable getInvalidityReasonDaoTable() {
        return invalidityReasonDaoTable;
    }

    public AtaDbTable getFactProcessingDaoTable() {
        return factProcessingDaoTable;
    }

    public AtaDbTable getFactAggregationDaoTable() {
        return factAggregationDaoTable;
    }

    public AtaDbTable getFactRuleDaoTable() {
        return factRuleDaoTable;
    }

    public AtaDbTable getFactInvalidityReasonDaoTable() {
        return factInvalidityReasonDaoTable;
    }

    /**
     * Null before initDrillThrough and after deleteDatamartTables.
     */
    public DqdDatamartDrillThrough getDrillThrough() {
        return drillThrough;
    }

    /**
     * Null before initFilters and after deleteDatamartTables.
     */
    public DqdDatamartFilters getFilters() {
        return filters;
    }

    public AtaDbTable getAppAlertDaoTable() {
        return appAlertDaoTable;
    }

    public AtaDbTable getAppAlertRelRoleTable() {
        return appAlertRelRoleTable;
    }

    public AtaDbTable getAppAlertRelDaoTable() {
        return appAlertRelDaoTable;
    }

    public AtaDbTable getAppUserDashboardDaoTable() {
        return appUserDashboardDaoTable;
    }

    public AtaDbTable getAppAdminDashboardDaoTable() {
        return appAdminDashboardDaoTable;
    }

    public AtaDbTable getAppRoleSystemDaoTable() {
        return appRoleSystemDaoTable;
    }

    public AtaDbTable getAppConfigDaoTable() {
        return appConfigDaoTable;
    }

    public AtaDbTable getAppRoleModelDaoTable() {
        return appRoleModelDaoTable;
    }

    public AtaDbTable getAppRoleSettingsDaoTable() {
        return appRoleSettingsDaoTable;
    }

    /**
     * Package-private, so only classes in this package can reach the processing ID service.
     */
    AtaDbIdService getProcessingIdService() {
        return factProcessingIdService;
    }


}
