/*
 * Bundles one database transaction with a DAO for each datamart table, so all reads and writes
 * made through the getters share that transaction. The constructor asks the DqdDatamart layer for
 * each table, gets a table accessor for it from the AtaDbTransaction, and hands each DAO both the
 * accessor and this object. The drill-through and filter helpers are instead taken from the layer
 * as they are. Callers do their work through the DAOs and then end it with commit or rollback.
 * Both of those, like nextId, turn AtaDbException into DqdException, while subclasses can reach
 * the underlying transaction through the protected field.
 */
package com.garnolor.dqd.datamart;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdDrillThroughReader;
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
import com.garnolor.dqd.datamart.dt.DqdDatamartDrillThrough;
import com.garnolor.dqd.datamart.filters.DqdDatamartFilters;

/**
 * Transaction for datamart
 *
 */
public class DqdDatamartTransaction {

    /** base dbms transaction */
    protected final AtaDbTransaction transaction;

    /* DAOs */
    private final DqdConfigDao configDao;
    /**
     * System DAO; DqdDeleteProcessingTransaction looks up a processing's system through it to get
     * the code it needs for the configuration lookup.
     */
    private final DqdSystemDao systemDao;
    private final DqdSourceModelDao modelDao;
    private final DqdModelEntityDao entityDao;
    private final DqdAttributeDao attributeDao;
    private final DqdAttributeColDao attColDao;
    private final DqdAttributeRelDao attRelDao;
    private final DqdFilterDao filterDao;
    private final DqdAggregationDao aggregationDao;
    private final DqdDimensionDao dimensionDao;
    private final DqdDimensionResultDao dimensionResultDao;
    private final DqdMasterEntityDao masterEntityDao;
    private final DqdAggregationRelDao aggregationRelDao;
    private final DqdRuleDao ruleDao;
    private final DqdRuleInstanceDao ruleInstanceDao;
    private final DqdRuleInstanceRelDao ruleInstanceRelDao;
    private final DqdInvalidityReasonDao invalidityReasonDao;
    /**
     * Fact DAO for processings; DqdDeleteProcessingTransaction both finds and deletes processing
     * rows through it, including finding the latest processing of a system.
     */
    private final DqdFactProcessingDao factProcesssingDao;
    private final DqdFactAggregationDao factAggregationDao;
    /**
     * Rule fact DAO; besides deleting a processing's facts, its per-processing rows carry the
     * filter combination ids that decide which filters stay active after a delete.
     */
    private final DqdFactRuleDao factRuleDao;
    private final DqdFactInvalidityReasonDao factInvalidityReasonDao;
    /**
     * Not bound to a table accessor of this transaction, so its operations take the transaction as
     * an argument, as createDrillThroughReader and deleteDrillThrough show.
     */
    private final DqdDatamartDrillThrough drillThrough;
    /**
     * Filter layer; it offers find by model and createWriter, and the writer is built by passing a
     * transaction in.
     */
    private final DqdDatamartFilters filters;

    /** App daos */
    private final DqdAppAlertDao appAlertDao;

    /** App daos */
    private final DqdAppAlertRelRoleDao appAlertRelRoleDao;

    /** App daos */
    private final DqdAppAlertRelDao appAlertRelDao;

    /** App daos */
    private final DqdAppUserDashboardDao appUserDashboardDao;


    /** App daos */
    private final DqdAppAdminDashboardDao appAdminDashboardDao;


    /** App daos */
    private final DqdAppRoleSystemDao appRoleSystemDao;


    /** App daos */
    private final DqdAppRoleModelDao appRoleModelDao;

    /** App daos */
    private final DqdAppRoleSettingsDao appRoleSettingsDao;

    /** Application config data dao*/
    private final DqdAppConfigDao appConfigDao;

    /**
     * Create datamart transaction
     * @param daoLayer dao layer to prepare daos
     * @param transaction dbms transaction
     * @throws AtaDbException
     */
    public DqdDatamartTransaction(DqdDatamart daoLayer, AtaDbTransaction transaction) throws AtaDbException {
        // The underlying transaction is kept so that commit, rollback, nextId and drill-through
        // readers act on the same transaction the DAOs write through.
        this.transaction = transaction;

        // Each DAO receives this object before the constructor has finished, so fields assigned
        // further down are still null at that point, and a DAO constructor must not reach other
        // DAOs through the getters. If getTableAccessor throws, the AtaDbException leaves the
        // constructor unwrapped and nothing here rolls the transaction back, so the caller must.
        this.configDao = new DqdConfigDao(this, transaction.getTableAccessor(daoLayer.getConfigDaoTable()));
        this.systemDao = new DqdSystemDao(this, transaction.getTableAccessor(daoLayer.getSystemDaoTable()));
        this.modelDao = new DqdSourceModelDao(this, transaction.getTableAccessor(daoLayer.getModelDaoTable()));
        this.entityDao = new DqdModelEntityDao(this, transaction.getTableAccessor(daoLayer.getEntityDaoTable()));
        this.attributeDao = new DqdAttributeDao(this, transaction.getTableAccessor(daoLayer.getAttributeDaoTable()));
        this.attColDao = new DqdAttributeColDao(this, transaction.getTableAccessor(daoLayer.getAttColDaoTable()));
        this.attRelDao = new DqdAttributeRelDao(this, transaction.getTableAccessor(daoLayer.getAttRelDaoTable()));
        this.filterDao = new DqdFilterDao(this, transaction.getTableAccessor(daoLayer.getFilterDaoTable()));
        this.aggregationDao = new DqdAggregationDao(this, transaction.getTableAccessor(daoLayer.getAggregationDaoTable()));
        this.dimensionDao = new DqdDimensionDao(this, transaction.getTableAccessor(daoLayer.getDimensionDaoTable()));
        this.dimensionResultDao = new DqdDimensionResultDao(this, transaction.getTableAccessor(daoLayer.getDimensionResultDaoTable()));
        this.masterEntityDao = new DqdMasterEntityDao(this, transaction.getTableAccessor(daoLayer.getMasterEntityDaoTable()));
        this.aggregationRelDao = new DqdAggregationRelDao(this, transaction.getTableAccessor(daoLayer.getAggregationRelDaoTable()));
        this.ruleDao = new DqdRuleDao(this, transaction.getTableAccessor(daoLayer.getRuleDaoTable()));
        this.ruleInstanceDao = new DqdRuleInstanceDao(this, transaction.getTableAccessor(daoLayer.getRuleInstanceDaoTable()));
        this.ruleInstanceRelDao = new DqdRuleInstanceRelDao(this, transaction.getTableAccessor(daoLayer.getRuleInstanceRelDaoTable()));
        this.invalidityReasonDao = new DqdInvalidityReasonDao(this, transaction.getTableAccessor(daoLayer.getInvalidityReasonDaoTable()));
        this.factProcesssingDao = new DqdFactProcessingDao(this, transaction.getTableAccessor(daoLayer.getFactProcessingDaoTable()));
        this.factAggregationDao = new DqdFactAggregationDao(this, transaction.getTableAccessor(daoLayer.getFactAggregationDaoTable()));
        this.factRuleDao = new DqdFactRuleDao(this, transaction.getTableAccessor(daoLayer.getFactRuleDaoTable()));
        this.factInvalidityReasonDao = new DqdFactInvalidityReasonDao(this, transaction.getTableAccessor(daoLayer.getFactInvalidityReasonDaoTable()));
        // Unlike the DAOs, these two come straight from daoLayer without a table accessor, so they
        // are not tied to this transaction when they are built.
        this.drillThrough = daoLayer.getDrillThrough();
        this.filters = daoLayer.getFilters();

        // Application-side DAOs for alerts, dashboards, role mappings and app config are wired the
        // same way, each getting this object and an accessor on the shared transaction.
        this.appAlertDao =new DqdAppAlertDao(this, transaction.getTableAccessor(daoLayer.getAppAlertDaoTable()));
        this.appAlertRelRoleDao =new DqdAppAlertRelRoleDao(this, transaction.getTableAccessor(daoLayer.getAppAlertRelRoleTable()));
        this.appAlertRelDao =new DqdAppAlertRelDao(this, transaction.getTableAccessor(daoLayer.getAppAlertRelDaoTable()));
        this.appUserDashboardDao =new DqdAppUserDashboardDao(this, transaction.getTableAccessor(daoLayer.getAppUserDashboardDaoTable()));
        this.appAdminDashboardDao =new DqdAppAdminDashboardDao(this, transaction.getTableAccessor(daoLayer.getAppAdminDashboardDaoTable()));

        this.appRoleSystemDao =new DqdAppRoleSystemDao(this, transaction.getTableAccessor(daoLayer.getAppRoleSystemDaoTable()));
        this.appRoleModelDao =new DqdAppRoleModelDao(this, transaction.getTableAccessor(daoLayer.getAppRoleModelDaoTable()));
        this.appRoleSettingsDao =new DqdAppRoleSettingsDao(this, transaction.getTableAccessor(daoLayer.getAppRoleSettingsDaoTable()));
        this.appConfigDao =new DqdAppConfigDao(this, transaction.getTableAccessor(daoLayer.getAppConfigDaoTable()));
    }

    /**
     * @return real db transaction
     */
    public AtaDbTransaction getTransaction() {
        // Gives direct access to the persistence transaction, whose failures arrive as
        // AtaDbException rather than DqdException.
        return transaction;
    }

    /**
     * Commit transaction
     * @throws DqdException
     */
    public void commit() throws DqdException {
        try {
            // Only the exception type changes: the AtaDbException becomes the cause of the
            // DqdException, so callers handle a single exception type.
            this.transaction.commit();
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Rollback transaction
     * @throws DqdException
     */
    public void rollback() throws DqdException {
        try {
            // Wrapped the same way as commit, so a failed rollback also surfaces as DqdException.
            // A caller that rolls back inside its own catch block can have its first error
            // replaced by this one unless it handles it.
            this.transaction.rollback();
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * Generate ID
     * @return id
     * @throws DqdException
     */
    public long nextId() throws DqdException {
        try {
            // Id generation is delegated to the underlying transaction, and its AtaDbException is
            // wrapped, so callers get ids without touching the persistence API.
            return this.transaction.nextId();
        } catch (AtaDbException e) {
            throw new DqdException(e);
        }
    }

    /**
     * @return general config DAO
     */
    public DqdConfigDao getConfigDao() {
        return configDao;
    }

    /**
     * @return system config DAO
     */
    public DqdSystemDao getSystemDao() {
        return systemDao;
    }

    /**
     * @return model DAO
     */
    public DqdSourceModelDao getModelDao() {
        return modelDao;
    }

    /**
     * @return entity DAO
     */
    public DqdModelEntityDao getEntityDao() {
        return entityDao;
    }

    /**
     * @return attribute DAO
     */
    public DqdAttributeDao getAttributeDao() {
        return attributeDao;
    }

    /**
     * @return attribute column dao
     */
    public DqdAttributeColDao getAttColDao() {
        return attColDao;
    }

    /**
     * @return attribute relation dao
     */
    public DqdAttributeRelDao getAttRelDao() {
        return attRelDao;
    }

    /**
     * @return filter dao
     */
    public DqdFilterDao getFilterDao() {
        return filterDao;
    }

    /**
     * @return aggregation dao
     */
    public DqdAggregationDao getAggregationDao() {
        return aggregationDao;
    }

    /**
     * @return dimension dao
     */
    public DqdDimensionDao getDimensionDao() {
        return dimensionDao;
    }

    /**
     * @return dimension result dao
     */
    public DqdDimensionResultDao getDimensionResultDao() {
        return dimensionResultDao;
    }

    /**
     * @return master entity dao
     */
    public DqdMasterEntityDao getMasterEntityDao() {
        return masterEntityDao;
    }

    /**
     * @return aggregation relation dao
     */
    public DqdAggregationRelDao getAggregationRelDao() {
        return aggregationRelDao;
    }

    /**
     * @return rule dao
     */
    public DqdRuleDao getRuleDao() {
        return ruleDao;
    }

    /**
     * @return rule instance dao
     */
    public DqdRuleInstanceDao getRuleInstanceDao() {
        return ruleInstanceDao;
    }

    /**
     * @return rule instance relation dao
     */
    public DqdRuleInstanceRelDao getRuleInstanceRelDao() {
        return ruleInstanceRelDao;
    }

    /**
     * @return invalidity reason dao
     */
    public DqdInvalidityReasonDao getInvalidityReasonDao() {
        return invalidityReasonDao;
    }

    /**
     * @return processing fact dao
     */
    public DqdFactProcessingDao getFactProcesssingDao() {
        return factProcesssingDao;
    }

    /**
     * @return aggregation fact dao
     */
    public DqdFactAggregationDao getFactAggregationDao() {
        return factAggregationDao;
    }

    /**
     * @return rule fact dao
     */
    public DqdFactRuleDao getFactRuleDao() {
        return factRuleDao;
    }

    /**
     * @return invalidity reason fact dao
     */
    public DqdFactInvalidityReasonDao getFactInvalidityReasonDao() {
        return factInvalidityReasonDao;
    }

    /**
     * @return drill through
     */
    protected DqdDatamartDrillThrough getDrillThrough() {
        // Protected so that subclasses can run drill-through operations directly;
        // DqdDeleteProcessingTransaction uses it to drop drill-through data for each model of a
        // system.
        return drillThrough;
    }

    /**
     * @return filters dao layer
     */
    public DqdDatamartFilters getFilters() {
        // DqdDeleteProcessingTransaction creates its filter writer from this object and reads the
        // filter rows of each model through it.
        return filters;
    }

    /**
     * Create new drill through reader
     * @param model source model
     * @return new reader
     * @throws DqdException
     */
    public IDqdDrillThroughReader createDrillThroughReader(IDqdConfiguration.IDqdSourceModel model) throws DqdException {
        // The reader gets this object's underlying transaction, so it reads within the same
        // transaction as the DAOs, and the model chooses which drill-through data it opens.
        return drillThrough.createReader(transaction, model);
    }

    /**
     * @return alert dao
     */
    public DqdAppAlertDao getAppAlertDao() {
        return appAlertDao;
    }

    /**
     * @return alert - role relation dao
     */
    public DqdAppAlertRelRoleDao getAppAlertRelRoleDao() {
        return appAlertRelRoleDao;
    }

    /**
     * @return alert - alert relation dao
     */
    public DqdAppAlertRelDao getAppAlertRelDao() {
        return appAlertRelDao;
    }

    /**
     * @return Admin dashboard dao
     */
    public DqdAppAdminDashboardDao getAppAdminDashboardDao() {
        return appAdminDashboardDao;
    }

    /**
     * @return User dashboard dao
     */
    public DqdAppUserDashboardDao getAppUserDashboardDao() {
        return appUserDashboardDao;
    }

    /**
     * @return Role to system dao
     */
    public DqdAppRoleSystemDao getAppRoleSystemDao() {
        // Role-to-system, role-to-model and role-to-settings mappings each have their own DAO and
        // table, wired in the constructor from separate daoLayer getters.
        return appRoleSystemDao;
    }

    /**
     * @return Application config dao
     */
    public DqdAppConfigDao getAppConfigDao() {
        return appConfigDao;
    }

    /**
     *
     * @return Role to model dao
     */
    public DqdAppRoleModelDao getAppRoleModelDao() {
        return appRoleModelDao;
    }

    /**
     *
     * @return Role to global settings dao
     */
    public DqdAppRoleSettingsDao getAppRoleSettingsDao() {
        return appRoleSettingsDao;
    }

}
