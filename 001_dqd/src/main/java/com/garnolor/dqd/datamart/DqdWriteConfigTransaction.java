/*
 * Synchronises the stored data mart configuration with a new DqdConfiguration inside one database
 * transaction. The active configuration row is archived and a new one inserted, then dimensions,
 * rules, systems with their models, and master entities are reconciled against the stored rows.
 * Each level follows one pattern: stored rows go into a map keyed by code, name or id; each
 * incoming item is inserted, or updated under the stored id; the resulting id is written back into
 * the configuration object; map entries left over are deactivated or deleted. Later phases read
 * ids set by earlier ones, so the phase order in writeConfig matters.
 */
package com.garnolor.dqd.datamart;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.DqdMappingType;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.model.DqdMasterEntity;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.model.DqdRelationship;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.config.rules.DqdRuleInstanceMapping;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.datamart.dao.DqdAggregationDao;
import com.garnolor.dqd.datamart.dao.DqdAggregationRelDao;
import com.garnolor.dqd.datamart.dao.DqdAttributeColDao;
import com.garnolor.dqd.datamart.dao.DqdAttributeDao;
import com.garnolor.dqd.datamart.dao.DqdAttributeRelDao;
import com.garnolor.dqd.datamart.dao.DqdConfigDao;
import com.garnolor.dqd.datamart.dao.DqdDimensionDao;
import com.garnolor.dqd.datamart.dao.DqdDimensionResultDao;
import com.garnolor.dqd.datamart.dao.DqdFilterDao;
import com.garnolor.dqd.datamart.dao.DqdInvalidityReasonDao;
import com.garnolor.dqd.datamart.dao.DqdMasterEntityDao;
import com.garnolor.dqd.datamart.dao.DqdModelEntityDao;
import com.garnolor.dqd.datamart.dao.DqdRuleDao;
import com.garnolor.dqd.datamart.dao.DqdRuleInstanceDao;
import com.garnolor.dqd.datamart.dao.DqdRuleInstanceRelDao;
import com.garnolor.dqd.datamart.dao.DqdSourceModelDao;
import com.garnolor.dqd.datamart.dao.DqdSystemDao;
import com.garnolor.dqd.datamart.dao.beans.DqdAggregationDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAggregationRelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAppRoleModelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAppRoleSystemDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAttributeColDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAttributeDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAttributeRelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdConfigDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdDimensionDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdDimensionResultDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdEntityDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdFilterDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdInvalidityReasonDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdMasterEntityDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdModelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdRuleDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdRuleInstanceDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdRuleInstanceRelDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdSystemDaoBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The transaction which writes {@link DqdConfiguration} into the data mart DB.
 *
 */
public class DqdWriteConfigTransaction extends DqdDatamartTransaction {

    /**
     * Codes of attribute collections referenced by COLLECTION-mapped rule instances, filled while
     * rule instances are written and read by the final cleanup in writeConfig. Entries are only
     * added and never cleared, so codes gathered by an earlier writeConfig call on the same
     * instance still count as used.
     */
    private Set<String> usedAttributeCollections = new HashSet<>();


    /**
     * Hands the DAO layer and the open transaction to the base class, whose DAO getters every
     * method here uses.
     */
    public DqdWriteConfigTransaction(DqdDatamart daoLayer, AtaDbTransaction transaction) throws AtaDbException {
        super(daoLayer, transaction);
    }


    /**
     * Runs the phases in a fixed order: configuration row, dimensions, rules, systems, master
     * entities, then attribute collection cleanup. Systems must precede master entities because
     * master-entity aggregation relations are keyed by aggregation ids assigned while models are
     * written. The cleanup must come last because usedAttributeCollections is only filled during
     * the model phase. The passed configuration is mutated: ids are set on it and its children.
     */
    public void writeConfig(DqdConfiguration configuration) throws DqdException {
        final DqdConfigDao configDao = getConfigDao();
        final DqdConfigDaoBean currentConfigBean = configDao.findActiveConfig();
        // On the first write there is no active configuration and nothing is archived; otherwise
        // the old row is marked ARCHIVED and stamped with the current time before the new row is
        // inserted.
        if (currentConfigBean != null) {
            currentConfigBean.setState(DqdConfigDao.DqdConfigurationState.ARCHIVED);
            currentConfigBean.setArchived(new Date());
            configDao.update(currentConfigBean);
        }

        final DqdConfigDaoBean newConfigBean = new DqdConfigDaoBean(configuration);
        final long cfgId = configDao.insert(newConfigBean);
        // The generated id is stored on the configuration object itself.
        configuration.setId(cfgId);

        final DqdDimensionDao dimDao = getDimensionDao();
        final Map<String, DqdDimensionDaoBean> storedDims = new HashMap<>();
        // Every stored dimension is indexed by code; whatever is still in this map after the loop
        // was absent from the new configuration.
        for (DqdDimensionDaoBean bean : dimDao.find()) {
            storedDims.put(bean.getCode(), bean);
        }
        // Order is 1-based and follows the configuration's list: three dimensions get 1, 2 and 3.
        // The same variable is reset and reused for master entities.
        long order = 0;
        for (IDqdDimension newDim : configuration.getDimensions()) {
            DqdDimensionDaoBean storedBean = storedDims.get(newDim.getCode());
            // The bean is built from the new data; a stored bean only contributes its id, so an
            // update writes the new values under the old id.
            final DqdDimensionDaoBean newBean = new DqdDimensionDaoBean(newDim);
            newBean.setOrder(++order);
            if (storedBean == null) { // new
                final long id = dimDao.insert(newBean);
                newBean.setId(id);
            } else { // update
                // Removing the code marks the dimension as kept. If the configuration lists a code
                // twice, the second occurrence no longer finds the stored bean and is inserted as
                // a new row.
                storedDims.remove(newDim.getCode());
                newBean.setId(storedBean.getId());
                dimDao.update(newBean);
            }
            newDim.setId(newBean.getId());

            // write dimension results:
            writeConfig(newDim, newBean);
        }
        // delete dimensions that have been removed:
        for (DqdDimensionDaoBean bean : storedDims.values()) { // delete
            // Dimensions are not physically removed: deleteDimension deactivates the dimension and
            // all its stored results.
            deleteDimension(bean);
        }

        final DqdRuleDao ruleDao = getRuleDao();
        final Map<String, DqdRuleDaoBean> storedRules = new HashMap<>();
        for (DqdRuleDaoBean bean : ruleDao.find()) {
            storedRules.put(bean.getCode(), bean);
        }
        // Same reconcile pattern as dimensions, except that rules carry no order value.
        for (IDqdRule newRule : configuration.getRules()) {
            DqdRuleDaoBean storedBean = storedRules.get(newRule.getCode());
            final DqdRuleDaoBean newBean = new DqdRuleDaoBean(newRule);
            if (storedBean == null) { // new
                final long id = ruleDao.insert(newBean);
                newBean.setId(id);
            } else { // update
                storedRules.remove(newRule.getCode());
                newBean.setId(storedBean.getId());
                ruleDao.update(newBean);
            }
            newRule.setId(newBean.getId());

            // write invalidity reasons:
            writeConfig(newRule, newBean);
        }
        // delete rules that have been removed:
        for (DqdRuleDaoBean bean : storedRules.values()) { // delete
            // Removed rules are deactivated together with all their stored invalidity reasons.
            deleteRule(bean);
        }

        final DqdSystemDao systemDao = getSystemDao();
        final Map<String, DqdSystemDaoBean> storedSystems = new HashMap<>();
        for (DqdSystemDaoBean bean : systemDao.find()) {
            storedSystems.put(bean.getCode(), bean);
        }
        for (IDqdConfiguration.IDqdSystem newSystem : configuration.getSystems()) {
            DqdSystemDaoBean storedBean = storedSystems.get(newSystem.getCode());
            // Systems, like rules, carry no order value.
            final DqdSystemDaoBean newBean = new DqdSystemDaoBean(newSystem);

            if (storedBean == null) { // new
                final long id = systemDao.insert(newBean);
                newBean.setId(id);
            } else { // update
                storedSystems.remove(newSystem.getCode());
                newBean.setId(storedBean.getId());
                systemDao.update(newBean);
            }
            // The model phase started next assigns ids to models, entities, attributes, filters,
            // rule instances and aggregations; the master-entity phase reads the aggregation ids.
            newSystem.setId(newBean.getId());

            // write models and their children:
            writeConfig(newSystem, newBean);
        }

        // delete systems that have been removed:
        for (DqdSystemDaoBean bean : storedSystems.values()) { // delete
            // Unlike dimensions and rules, removed systems are hard-deleted: their models' filters
            // and subtrees go first, then the system row, and only then its role-system links.
            deleteSystem(bean);
            deleteRoleSystem(bean);
        }

        final DqdMasterEntityDao meDao = getMasterEntityDao();
        final Map<String, DqdMasterEntityDaoBean> storedMes = new HashMap<>();
        for (DqdMasterEntityDaoBean bean : meDao.find()) {
            storedMes.put(bean.getCode(), bean);
        }
        // Reset so master entities are numbered from 1 independently of dimensions.
        order = 0;
        // Must run after the systems phase: the aggregation relations written for each master
        // entity are matched by the aggregation ids set during model writing.
        for (DqdMasterEntity newMe : configuration.getMasterEntities()) {
            DqdMasterEntityDaoBean storedBean = storedMes.get(newMe.getCode());
            final DqdMasterEntityDaoBean newBean = new DqdMasterEntityDaoBean(newMe);
            newBean.setOrder(++order);
            if (storedBean == null) { // new
                final long id = meDao.insert(newBean);
                newBean.setId(id);
            } else { // update
                storedMes.remove(newMe.getCode());
                newBean.setId(storedBean.getId());
                meDao.update(newBean);
            }
            newMe.setId(newBean.getId());

            // write aggregation relations of the master entity:
            writeConfig(newMe, newBean);
        }
        // delete master entities that have been removed:
        for (DqdMasterEntityDaoBean bean : storedMes.values()) { // delete
            // Deactivates the master entity and, recursively, all its sub master entities.
            deleteMasterEntity(bean);
        }


        // Runs last because usedAttributeCollections is only complete once every rule instance of
        // every model has been written.
        final DqdAttributeColDao attColDao = getAttColDao();
        // Candidates are collected first and deleted in a separate loop after the scan of
        // attColDao.find() has finished.
        final List<DqdAttributeColDaoBean> forDelete = new ArrayList<>();
        for (DqdAttributeColDaoBean attColBean : attColDao.find()) {
            // A stored collection whose code no rule instance referenced is deleted along with its
            // attribute relations. Example: stored codes A and B, only A referenced, so B is
            // deleted.
            if (!usedAttributeCollections.contains(attColBean.getCode())) {
                forDelete.add(attColBean);
            }
        }
        for (DqdAttributeColDaoBean attColBean : forDelete) {
            deleteAttCol(attColBean);
        }
    }

    /**
     * Reconciles the links between a master entity and its aggregations, keyed by aggregation id.
     * A missing link is inserted, an existing one is left as it is, and links to aggregations no
     * longer listed are deleted outright.
     */
    private void writeConfig(DqdMasterEntity parentMasterEntity, DqdMasterEntityDaoBean parentMeBean) throws DqdException {
        final DqdAggregationRelDao relDao = getAggregationRelDao();
        final Map<Long, DqdAggregationRelDaoBean> storedAggs = new HashMap<>();
        for (DqdAggregationRelDaoBean bean : relDao.find(parentMeBean)) {
            storedAggs.put(bean.getAggregationId(), bean);
        }

        for (DqdAggregation aggregation : parentMasterEntity.getAggregations()) {
            // find stored aggregation:
            final DqdAggregationRelDaoBean storedBean = storedAggs.get(aggregation.getId());
            final DqdAggregationRelDaoBean newBean = new DqdAggregationRelDaoBean(aggregation, parentMasterEntity);

            if (storedBean == null) { // new
                relDao.insert(newBean);
            } else {
                // Existing relations are not updated; removal from the map only marks them as
                // kept.
                storedAggs.remove(aggregation.getId());
            }
        }
        // delete agg rels that have been removed:
        for (DqdAggregationRelDaoBean bean : storedAggs.values()) { // delete
            // Relations are hard-deleted, unlike the master entities themselves.
            relDao.delete(bean);
        }
    }

    /**
     * Reconciles the results of one dimension by code, with a 1-based order that restarts for each
     * dimension. Stored results are looked up under the dimension bean, which already carries the
     * stored or freshly inserted id.
     */
    private void writeConfig(IDqdDimension dimension, DqdDimensionDaoBean dimensionBean) throws DqdException {
        final DqdDimensionResultDao dimResultDao = getDimensionResultDao();
        final Map<String, DqdDimensionResultDaoBean> storedDimResults = new HashMap<>();
        for (DqdDimensionResultDaoBean bean : dimResultDao.find(dimensionBean)) {
            storedDimResults.put(bean.getCode(), bean);
        }
        long order = 0;
        for (IDqdDimension.DqdDimensionResult newResult : dimension.getResults()) {
            DqdDimensionResultDaoBean storedBean = storedDimResults.get(newResult.getCode());
            final DqdDimensionResultDaoBean newBean = new DqdDimensionResultDaoBean(dimension, newResult);
            newBean.setOrder(++order);
            if (storedBean == null) { // new
                final long id = dimResultDao.insert(newBean);
                newBean.setId(id);
            } else { // update
                storedDimResults.remove(newResult.getCode());
                newBean.setId(storedBean.getId());
                dimResultDao.update(newBean);
            }
            newResult.setId(newBean.getId());
        }
        // delete dimension results not used any more:
        for (DqdDimensionResultDaoBean bean : storedDimResults.values()) { // delete
            // Leftover results are deactivated, not deleted.
            deleteDimensionResult(bean);
        }
    }

    /**
     * Reconciles a rule's invalidity reasons by code, numbering them from 1 in list order; stored
     * reasons no longer listed are deactivated.
     */
    private void writeConfig(IDqdRule rule, DqdRuleDaoBean ruleBean) throws DqdException {
        final DqdInvalidityReasonDao invalidityReasonDao = getInvalidityReasonDao();
        final Map<String, DqdInvalidityReasonDaoBean> storedIRs = new HashMap<>();
        for (DqdInvalidityReasonDaoBean bean : invalidityReasonDao.find(ruleBean)) {
            storedIRs.put(bean.getCode(), bean);
        }
        long order = 0;
        for (DqdInvalidityReason newIR : rule.getInvalidityReasons()) {
            DqdInvalidityReasonDaoBean storedBean = storedIRs.get(newIR.getCode());
            final DqdInvalidityReasonDaoBean newBean = new DqdInvalidityReasonDaoBean(rule, newIR);
            newBean.setOrder(++order);
            if (storedBean == null) { // new
                final long id = invalidityReasonDao.insert(newBean);
                newBean.setId(id);
            } else { // update
                storedIRs.remove(newIR.getCode());
                newBean.setId(storedBean.getId());
                invalidityReasonDao.update(newBean);
            }
            newIR.setId(newBean.getId());
        }
        // delete IRs not used any more:
        for (DqdInvalidityReasonDaoBean bean : storedIRs.values()) { // delete
            deleteInvalidityReason(bean);
        }
    }

    /**
     * Reconciles the models of one system by code; models carry no order. Unlike the other levels,
     * the id is written back inside each branch, before the model's children are written.
     */
    private void writeConfig(IDqdConfiguration.IDqdSystem system, DqdSystemDaoBean systemBean) throws DqdException {
        final DqdSourceModelDao modelDao = getModelDao();
        final Map<String, DqdModelDaoBean> storedModels = new HashMap<>();
        for (DqdModelDaoBean bean : modelDao.find(systemBean)) {
            storedModels.put(bean.getCode(), bean);
        }
        for (IDqdConfiguration.IDqdSourceModel newModel : system.getModels()) {
            DqdModelDaoBean storedBean = storedModels.get(newModel.getCode());
            final DqdModelDaoBean newBean = new DqdModelDaoBean(newModel);
            if (storedBean == null) { // new
                final long id = modelDao.insert(newBean);
                newBean.setId(id);
                newModel.setId(newBean.getId());
            } else { // update
                storedModels.remove(newModel.getCode());
                newBean.setId(storedBean.getId());
                newModel.setId(newBean.getId());
                modelDao.update(newBean);
            }

            // write entities:
            writeConfig(newModel, newBean);
        }
        // delete models that have been removed:
        for (DqdModelDaoBean bean : storedModels.values()) { // delete
            // Hard-deletes the model's entities and attributes, deactivates its aggregation tree
            // and removes the model row and its role-model links.
            deleteModel(bean);
        }
    }

    /**
     * Writes everything below one model in a fixed sequence: entities with their attributes,
     * filters, rule instances, aggregations. Attribute ids must exist before rule instances,
     * because mapping resolution reads column ids; rule instance ids must exist before
     * aggregations, because aggregation-to-rule-instance relations are keyed by them.
     */
    private void writeConfig(IDqdConfiguration.IDqdSourceModel model, DqdModelDaoBean modelBean) throws DqdException {
        final DqdModelEntityDao entityDao = getEntityDao();
        final Map<String, DqdEntityDaoBean> storedEntities = new HashMap<>();
        for (DqdEntityDaoBean bean : entityDao.find(modelBean)) {
            // Entities are matched by name, not by code.
            storedEntities.put(bean.getName(), bean);
        }
        final List<DqdModelEntity> entities = new ArrayList<>();
        // Flattens the entity tree rooted at the central entity into a depth-first pre-order list,
        // reused below to gather rule instances.
        collectEntities(model.getCentralEntity(), entities);
        for (DqdModelEntity newEntity : entities) {
            DqdEntityDaoBean storedBean = storedEntities.get(newEntity.getName());
            final DqdEntityDaoBean newBean = new DqdEntityDaoBean(model, newEntity);
            if (storedBean == null) {
                final long id = entityDao.insert(newBean);
                newBean.setId(id);
            } else {
                storedEntities.remove(newEntity.getName());
                newBean.setId(storedBean.getId());
                entityDao.update(newBean);
            }
            newEntity.setId(newBean.getId());

            // write columns:
            writeConfig(newEntity, newBean);
        }
        // delete entities that have been removed:
        for (DqdEntityDaoBean bean : storedEntities.values()) { // delete
            // Leftover entities are hard-deleted together with their attributes.
            deleteEntity(bean);
        }

        final DqdFilterDao filterDao = getFilterDao();
        final Map<String, DqdFilterDaoBean> storedFilters = new HashMap<>();
        // Stored filters are loaded by model id and keyed by attribute code, while incoming
        // filters are matched by column name, so a filter is identified by the column it applies
        // to.
        for (DqdFilterDaoBean bean : filterDao.find(modelBean.getId())) {
            storedFilters.put(bean.getAttCd(), bean); // TODO -> gracefully handle attributes that are no longer present in the model?
        }
        for (DqdFilter newFilter : model.getActiveFilters()) { // get active filters in the tree (in order)
            final String columnName = newFilter.getColumn().getName();
            DqdFilterDaoBean storedBean = storedFilters.get(columnName);
            final DqdFilterDaoBean newBean = new DqdFilterDaoBean(model, newFilter);

            if (storedBean == null) {
                // insert new:
                final long id = filterDao.insert(newBean);
                newBean.setId(id);
            } else {
                // update:
                storedFilters.remove(columnName);
                newBean.setId(storedBean.getId());
                filterDao.update(newBean);
            }
            newFilter.setFilterId(newBean.getId());
        }
        // delete filters that have been removed:
        for (DqdFilterDaoBean bean : storedFilters.values()) {
            // Filters no longer active keep their row but are switched off: order cleared and
            // active set to false.
            bean.setOrder(null);
            bean.setActive(false);
            filterDao.update(bean);
        }

        // get all rule instances:
        final List<IDqdRule.IDqdRuleInstance> ruleInstances = new ArrayList<>();
        // Maps each rule instance to the entity that owns it, because the rule instance bean is
        // built from both. Keys use the rule instance's equals and hashCode; an instance returned
        // by two entities maps to the later one and appears twice in the list.
        final Map<IDqdRule.IDqdRuleInstance, DqdModelEntity> ri2entities = new HashMap<>();
        for (DqdModelEntity entity : entities) {
            for (IDqdRule.IDqdRuleInstance ri : entity.getAllRuleInstances()) {
                ri2entities.put(ri, entity);
                ruleInstances.add(ri);
            }
        }
        final DqdRuleInstanceDao ruleInstanceDao = getRuleInstanceDao();
        final Map<String, DqdRuleInstanceDaoBean> storedRuleInstances = new HashMap<>();
        // Stored rule instances of this model, keyed by code.
        for (DqdRuleInstanceDaoBean bean : ruleInstanceDao.find(modelBean)) {
            storedRuleInstances.put(bean.getCode(), bean);
        }
        for (IDqdRule.IDqdRuleInstance newRuleInstance : ruleInstances) {
            final DqdRuleInstanceDaoBean storedBean = storedRuleInstances.get(newRuleInstance.getCode());
            final DqdRuleInstanceDaoBean newBean = new DqdRuleInstanceDaoBean(model, ri2entities.get(newRuleInstance), newRuleInstance);
            // Resolves the column or collection mapping onto the bean before insert or update, so
            // the attribute or collection id is part of the written row; it also records
            // collection codes for the final cleanup.
            writeConfig(newBean, newRuleInstance);
            if (storedBean == null) {
                // insert new:
                final long id = ruleInstanceDao.insert(newBean);
                newBean.setId(id);
            } else {
                // update:
                storedRuleInstances.remove(newRuleInstance.getCode());
                newBean.setId(storedBean.getId());
                ruleInstanceDao.update(newBean);
            }
            newRuleInstance.setId(newBean.getId());
        }
        // delete rule instances that have been removed:
        for (DqdRuleInstanceDaoBean bean : storedRuleInstances.values()) {
            // Rule instances no longer present are deactivated, not deleted.
            deleteRuleInstance(bean);
        }

        final DqdAggregationDao aggDao = getAggregationDao();
        final Map<String, DqdAggregationDaoBean> storedAggregations = new HashMap<>();
        // Stored aggregations of the model, keyed by code.
        for (DqdAggregationDaoBean bean : aggDao.findAll(modelBean)) {
            storedAggregations.put(bean.getCode(), bean);
        }
        // Order counts from 1 across the model's aggregation list.
        int order = 0;
        for (DqdAggregation newAgg : model.getAggregations()) {
            DqdAggregationDaoBean storedBean = storedAggregations.get(newAgg.getCode());
            final DqdAggregationDaoBean newBean = new DqdAggregationDaoBean(model, newAgg);
            newBean.setOrder(++order);
            if (storedBean == null) { // new
                final long id = aggDao.insert(newBean);
                newBean.setId(id);
            } else { // update
                storedAggregations.remove(newAgg.getCode());
                newBean.setId(storedBean.getId());
                aggDao.update(newBean);
            }
            // The id is set before the rule instance relations are written; the master-entity
            // phase later matches aggregations by this id.
            newAgg.setId(newBean.getId());

            // write rule instance relations of the aggregation:
            writeConfig(newAgg, newBean);
        }
        // delete aggregations that have been removed:
        for (DqdAggregationDaoBean bean : storedAggregations.values()) { // delete
            // Deactivates the aggregation and, recursively, every sub-aggregation below it.
            deleteAggregation(bean);
        }
    }

    /**
     * Fills the attribute reference of the rule instance bean from the instance's column mapping.
     * COLUMN stores the id of one mapped column; COLLECTION stores the id of an attribute
     * collection, creating or updating it and its column relations. Column ids must already be
     * set, which is why entities and attributes are written first. Any other mapping type raises
     * an IllegalArgumentException, which is unchecked and not a DqdException.
     */
    private void writeConfig(DqdRuleInstanceDaoBean riBean, IDqdRule.IDqdRuleInstance ruleInstance) throws DqdException {
        final DqdRuleInstanceMapping mapping = ruleInstance.getColumnMapping();
        if (mapping.getMappingType() == DqdMappingType.COLUMN) {
            // Only index 0 is read, so further columns are ignored; an empty column list makes get
            // throw IndexOutOfBoundsException.
            final DqdRuleInstanceMapping.DqdMappedColumn mappedCol = mapping.getColumns().get(0);
            riBean.setAttributeId(mappedCol.getColumn().getId());
        } else if (mapping.getMappingType() == DqdMappingType.COLLECTION) {
            final DqdAttributeColDao attColDao = getAttColDao();
            final DqdAttributeRelDao attRelDao = getAttRelDao();
            // The collection is looked up by its code alone, without reference to the model or
            // rule instance.
            final DqdAttributeColDaoBean attColBean = attColDao.findByCode(mapping.getCollectionCode());
            final DqdAttributeColDaoBean newAttColBean = new DqdAttributeColDaoBean(mapping);

            // New collection: it is inserted, the rule instance points at the new id, and every
            // mapped column is linked; repeated column ids in the mapping are left to the DAO's
            // insertIfNotExists check.
            if (attColBean == null) {
                Long attColId = attColDao.insert(newAttColBean);
                riBean.setAttributeColId(attColId);
                for (DqdRuleInstanceMapping.DqdMappedColumn col : mapping.getColumns()) {
                    attRelDao.insertIfNotExists(new DqdAttributeRelDaoBean(col.getColumn().getId(), attColId));
                }
            } else {
                // Existing collection: the new bean takes the stored id, is updated with the
                // mapping's data, and its column relations are reconciled against the mapping.
                newAttColBean.setId(attColBean.getId());
                attColDao.update(newAttColBean);
                riBean.setAttributeColId(newAttColBean.getId());
                writeConfig(attColBean, mapping);
            }
            // Recorded in both branches so the final cleanup in writeConfig keeps this collection.
            usedAttributeCollections.add(mapping.getCollectionCode());
        } else {
            throw new IllegalArgumentException("Unknown rule instance mapping type: " + mapping.getMappingType());
        }
    }

    /**
     * Reconciles the column relations of an existing attribute collection, keyed by attribute id.
     * Example: stored columns 5 and 7, mapping lists 7 and 9, so 9 is inserted, 7 is kept
     * unchanged and 5 is deleted.
     */
    private void writeConfig(DqdAttributeColDaoBean attColBean, DqdRuleInstanceMapping mapping) throws DqdException {
        final DqdAttributeRelDao attRelDao = getAttRelDao();
        final Map<Long, DqdAttributeRelDaoBean> storedRels = new HashMap<>();
        for (DqdAttributeRelDaoBean bean : attRelDao.find(attColBean)) {
            storedRels.put(bean.getAttributeId(), bean);
        }
        for (DqdRuleInstanceMapping.DqdMappedColumn newCol : mapping.getColumns()) {
            DqdAttributeRelDaoBean storedBean = storedRels.get(newCol.getColumn().getId());
            if (storedBean == null) {
                attRelDao.insertIfNotExists(new DqdAttributeRelDaoBean(newCol.getColumn().getId(), attColBean.getId()));
            } else { // already stored
                storedRels.remove(newCol.getColumn().getId());
            }
        }
        // delete rels that have been removed:
        for (DqdAttributeRelDaoBean bean : storedRels.values()) { // delete
            attRelDao.delete(bean);
        }
    }

    /**
     * Reconciles the ordered rule instances under one aggregation, keyed by rule instance id,
     * which was assigned earlier in the same model write.
     */
    private void writeConfig(DqdAggregation parentAggregation, DqdAggregationDaoBean parentAggBean) throws DqdException {
        final DqdRuleInstanceRelDao relDao = getRuleInstanceRelDao();
        final Map<Long, DqdRuleInstanceRelDaoBean> storedRIs = new HashMap<>();
        for (DqdRuleInstanceRelDaoBean bean : relDao.find(parentAggBean)) {
            storedRIs.put(bean.getRuleInstanceId(), bean);
        }

        int order = 0;
        for (IDqdRule.IDqdRuleInstance ruleInstance : parentAggregation.getRuleInstances()) {
            // find stored rule instance rel:
            final DqdRuleInstanceRelDaoBean storedBean = storedRIs.get(ruleInstance.getId());
            final DqdRuleInstanceRelDaoBean newBean = new DqdRuleInstanceRelDaoBean(ruleInstance, parentAggregation);
            // Positions restart at 1 for each aggregation: instances X and Y get orders 1 and 2.
            newBean.setOrder(++order);

            if (storedBean == null) { // new
                relDao.insert(newBean);
            } else {
                storedRIs.remove(ruleInstance.getId());
                relDao.update(newBean); // even if there was no change, we have to re-set the order field
            }
        }
        // delete RI rels that have been removed:
        for (DqdRuleInstanceRelDaoBean bean : storedRIs.values()) { // delete
            // Relations are hard-deleted.
            relDao.delete(bean);
        }
    }

    /**
     * Reconciles an entity's columns as attribute rows, matching a stored attribute's code against
     * the column name. The ids written back onto the columns are the ones COLUMN and COLLECTION
     * mappings read when rule instances are written.
     */
    private void writeConfig(DqdModelEntity entity, DqdEntityDaoBean entityBean) throws DqdException {
        final DqdAttributeDao attDao = getAttributeDao();
        final Map<String, DqdAttributeDaoBean> storedAttributes = new HashMap<>();
        for (DqdAttributeDaoBean bean : attDao.find(entityBean)) {
            storedAttributes.put(bean.getCode(), bean);
        }
        for (DqdEntityColumn newAtt : entity.getColumns()) {
            DqdAttributeDaoBean storedBean = storedAttributes.get(newAtt.getName());
            final DqdAttributeDaoBean newBean = new DqdAttributeDaoBean(entity, newAtt);

            if (storedBean == null) { // new
                final long id = attDao.insert(newBean);
                newBean.setId(id);
            } else { // update
                storedAttributes.remove(newAtt.getName());
                newBean.setId(storedBean.getId());
                attDao.update(newBean);
            }
            newAtt.setId(newBean.getId());
        }

        // delete attributes that have been removed:
        for (DqdAttributeDaoBean bean : storedAttributes.values()) { // delete
            // Attributes no longer present are hard-deleted.
            deleteAttribute(bean);
        }
    }

    /**
     * Soft-deletes a dimension: each stored result is deactivated first, then the dimension
     * itself; no row is removed.
     */
    private void deleteDimension(DqdDimensionDaoBean dimBean) throws DqdException {
        for (DqdDimensionResultDaoBean dimResultBean : getDimensionResultDao().find(dimBean)) {
            deleteDimensionResult(dimResultBean);
        }
        dimBean.setActive(false);
        getDimensionDao().update(dimBean);
    }

    private void deleteDimensionResult(DqdDimensionResultDaoBean dimResultBean) throws DqdException {
        dimResultBean.setActive(false);
        getDimensionResultDao().update(dimResultBean);
    }

    /**
     * Soft-deletes a rule: its invalidity reasons are deactivated first, then the rule.
     */
    private void deleteRule(DqdRuleDaoBean ruleBean) throws DqdException {
        for (DqdInvalidityReasonDaoBean invalidityReasonBean : getInvalidityReasonDao().find(ruleBean)) {
            deleteInvalidityReason(invalidityReasonBean);
        }
        ruleBean.setActive(false);
        getRuleDao().update(ruleBean);
    }

    private void deleteInvalidityReason(DqdInvalidityReasonDaoBean invalidityReasonBean) throws DqdException {
        invalidityReasonBean.setActive(false);
        getInvalidityReasonDao().update(invalidityReasonBean);
    }

    /**
     * Hard-deletes a system: for every stored model, its filters are deleted before deleteModel
     * removes the model and its subtree; the system row goes last. The caller removes the
     * role-system links afterwards.
     */
    private void deleteSystem(DqdSystemDaoBean systemBean) throws DqdException {
        for (DqdModelDaoBean modelBean : getModelDao().find(systemBean)) {
            // delete filters:
            final List<DqdFilterDaoBean> filterBeans = getFilterDao().find(modelBean.getId());
            for (DqdFilterDaoBean filterBean : filterBeans) {
                deleteFilter(filterBean);
            }
            // delete model:
            deleteModel(modelBean);
        }
        getSystemDao().delete(systemBean);
    }

    /**
     * Entities and their attributes are deleted first, then the aggregation tree is deactivated,
     * then the model row is removed, and its role-model links last.
     */
    private void deleteModel(DqdModelDaoBean modelBean) throws DqdException {
        for (DqdEntityDaoBean entityBean : getEntityDao().find(modelBean)) {
            deleteEntity(entityBean);
        }
        // Only the top aggregation is passed. Sub-aggregations are reached by the recursion in
        // deleteAggregation. A model without aggregations has no top aggregation.
        DqdAggregationDaoBean topAggBean = getAggregationDao().findTop(modelBean);
        if (topAggBean != null) {
            deleteAggregation(topAggBean);
        }
        getModelDao().delete(modelBean);
        deleteRoleModel(modelBean);
    }

    private void deleteFilter(DqdFilterDaoBean filterBean) throws DqdException {
        getFilterDao().delete(filterBean);
    }

    /**
     * Attributes are deleted before their entity.
     */
    private void deleteEntity(DqdEntityDaoBean entityBean) throws DqdException {
        for (DqdAttributeDaoBean attBean : getAttributeDao().find(entityBean)) {
            deleteAttribute(attBean);
        }
        getEntityDao().delete(entityBean);
    }

    private void deleteAttribute(DqdAttributeDaoBean attBean) throws DqdException {
        getAttributeDao().delete(attBean);
    }

    /**
     * Rule instances are deactivated, never removed.
     */
    private void deleteRuleInstance(DqdRuleInstanceDaoBean riBean) throws DqdException {
        riBean.setActive(false);
        getRuleInstanceDao().update(riBean);
    }


    /**
     * Deletes every attribute relation of the collection before the collection row itself.
     */
    private void deleteAttCol(DqdAttributeColDaoBean attColBean) throws DqdException {
        final Iterable<DqdAttributeRelDaoBean> rels = getAttRelDao().find(attColBean);
        for (DqdAttributeRelDaoBean rel : rels) {
            getAttRelDao().delete(rel);
        }
        getAttColDao().delete(attColBean);
    }

    /**
     * Depth-first: each level calls find(aggBean) to reach its direct sub-aggregations, and
     * children are deactivated before their parent.
     */
    private void deleteAggregation(DqdAggregationDaoBean aggBean) throws DqdException {
        for (DqdAggregationDaoBean subAggBean : getAggregationDao().find(aggBean)) {
            deleteAggregation(subAggBean);
        }
        aggBean.setActive(false);
        getAggregationDao().update(aggBean);
    }

    /**
     * Same depth-first deactivation as for aggregations, over sub master entities.
     */
    private void deleteMasterEntity(DqdMasterEntityDaoBean meBean) throws DqdException {
        for (DqdMasterEntityDaoBean subMeBean : getMasterEntityDao().find(meBean)) {
            deleteMasterEntity(subMeBean);
        }
        meBean.setActive(false);
        getMasterEntityDao().update(meBean);
    }


    /**
     * Removes every app-role link to the system; writeConfig calls it after deleteSystem.
     */
    private void deleteRoleSystem(DqdSystemDaoBean systemBean) throws DqdException {
        for (DqdAppRoleSystemDaoBean roleSystemBean : getAppRoleSystemDao().find(systemBean)) {
            getAppRoleSystemDao().delete(roleSystemBean);
        }
    }

    /**
     * Removes every app-role link to the model; deleteModel calls it after deleting the model row.
     */
    private void deleteRoleModel(DqdModelDaoBean modelBean) throws DqdException {
        for (DqdAppRoleModelDaoBean roleModelBean : getAppRoleModelDao().find(modelBean)) {
            getAppRoleModelDao().delete(roleModelBean);
        }
    }

    /**
     * Depth-first pre-order walk from the given entity over relationship children, appending each
     * entity visited. There is no visited set, so the walk relies on the relationships forming a
     * tree: an entity reachable along two paths is added twice, and a cycle would recurse until
     * the stack overflows.
     */
    private void collectEntities(DqdModelEntity entity, List<DqdModelEntity> collectedEntities) {
        collectedEntities.add(entity);
        for (DqdRelationship rel : entity.getRelationships()) {
            collectEntities(rel.getChildEntity(), collectedEntities);
        }
    }

}
