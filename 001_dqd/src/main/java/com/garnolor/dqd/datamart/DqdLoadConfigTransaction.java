/*
 * Loads the active configuration stored in the datamart and stamps the database ids of its stored
 * rows onto the in-memory configuration model. loadConfig reads the active config row, parses its
 * XML, checks the version, fills a config bean and has DqdConfigurationProvider build the model;
 * the linkConfig overloads then attach ids. Each linking level loads the stored rows under one
 * parent into a HashMap keyed by code (or by name), looks up every configured item, copies the
 * stored id onto it and recurses into its children. A configured item with no stored row raises
 * DqdDatamartException, while stored rows that nothing in the configuration refers to are ignored.
 */
package com.garnolor.dqd.datamart;

import com.garnolor.core.persistence.v2.AtaDbException;
import com.garnolor.core.persistence.v2.AtaDbTransaction;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.beans.DqdConfigBean;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.model.DqdMasterEntity;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.datamart.dao.DqdAggregationDao;
import com.garnolor.dqd.datamart.dao.DqdAttributeDao;
import com.garnolor.dqd.datamart.dao.DqdConfigDao;
import com.garnolor.dqd.datamart.dao.DqdDimensionDao;
import com.garnolor.dqd.datamart.dao.DqdDimensionResultDao;
import com.garnolor.dqd.datamart.dao.DqdFilterDao;
import com.garnolor.dqd.datamart.dao.DqdInvalidityReasonDao;
import com.garnolor.dqd.datamart.dao.DqdMasterEntityDao;
import com.garnolor.dqd.datamart.dao.DqdModelEntityDao;
import com.garnolor.dqd.datamart.dao.DqdRuleDao;
import com.garnolor.dqd.datamart.dao.DqdRuleInstanceDao;
import com.garnolor.dqd.datamart.dao.DqdSourceModelDao;
import com.garnolor.dqd.datamart.dao.DqdSystemDao;
import com.garnolor.dqd.datamart.dao.beans.DqdAggregationDaoBean;
import com.garnolor.dqd.datamart.dao.beans.DqdAttributeDaoBean;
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
import com.garnolor.dqd.datamart.dao.beans.DqdSystemDaoBean;
import com.garnolor.dqd.internal.engine.config.DqdConfigInvalidVersionException;
import com.garnolor.dqd.internal.engine.config.DqdConfigVersionValidator;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Datamart transaction that only reads; the DAO getters it calls are inherited from
 * DqdDatamartTransaction, which also receives the DAO layer and the open database transaction.
 */
public class DqdLoadConfigTransaction extends DqdDatamartTransaction {


    public DqdLoadConfigTransaction(DqdDatamart daoLayer, AtaDbTransaction transaction) throws AtaDbException {
        super(daoLayer, transaction);
    }   

    /**
     * Returns null when no configuration is marked active, so callers must handle null. Otherwise
     * it returns a fully linked model or throws; it never returns an unlinked configuration.
     */
    public DqdConfiguration loadConfig(IDqdContext context)
            throws DqdException {
        DqdConfigDao configDao = getConfigDao();
        DqdConfigDaoBean daoConfigBean = configDao.findActiveConfig();
        if (daoConfigBean == null) {
            return null;
        }
        DqdConfigBean configBean = new DqdConfigBean();
        try {
            // The stored XML text is parsed into a DOM tree, and the root element drives both the
            // version check and the bean population.
            Element configElement = XmlDomUtil.createRootElementFromString(daoConfigBean.getXmlData());
            String version = DqdConfigVersionValidator.getVersionFromConfig(configElement);
            // The version is validated before BeanUtil fills the bean, so a configuration of an
            // unsupported version fails here without any bean setup.
            DqdConfigVersionValidator.validatorActiveConfigurationVersion(version);
            BeanUtil.setUpBean(configBean, configElement);
        } catch (DqdConfigInvalidVersionException e) {
            // version errors are passed through unwrapped
            throw e;
        } catch (Throwable t) {
            // Any other failure, including XML parse errors, is wrapped together with the
            // context's current configuration artifact. The version exception was rethrown as is
            // by the catch above.
            throw new DqdConfigException(context.getCurrentConfigurationArtifact(), t);
        }
        // Linking runs after the provider has built the model, so the ids land on the very objects
        // the caller receives.
        DqdConfiguration configuration = DqdConfigurationProvider.provideConfiguration(configBean, context);
        // The config row fetched above is reused here, so the model is linked against the same
        // active row it was parsed from.
        linkConfig(daoConfigBean, configuration);
        return configuration;
    }
    
    /**
     * Links a configuration that was built elsewhere against whatever row is currently active.
     * Unlike loadConfig, a missing active row is not turned into null; the private overload throws
     * DqdException.
     */
    public void linkConfig(DqdConfiguration configuration)
            throws DqdException {
        DqdConfigDao configDao = getConfigDao();
        DqdConfigDaoBean daoConfigBean = configDao.findActiveConfig();
        linkConfig(daoConfigBean, configuration);

    }

    /**
     * Links top-level items in a fixed order: dimensions, rules, systems, master entities. Ids are
     * set as it goes, so a failure partway leaves the earlier items already carrying ids.
     */
    private void linkConfig(DqdConfigDaoBean daoConfigBean, DqdConfiguration configuration) throws DqdException {
        if (daoConfigBean == null) {
            throw new DqdException("Configuration not found in the datamart.");
        }
        configuration.setId(daoConfigBean.getId());
        DqdDimensionDao dimDao = getDimensionDao();
        // When two stored rows share a code, the one returned later by find() overwrites the
        // earlier one in the map.
        Map<String, DqdDimensionDaoBean> storedDims = new HashMap<>();
        for (DqdDimensionDaoBean bean : dimDao.find()) {
            storedDims.put(bean.getCode(), bean);
        }
        for (IDqdDimension newDim : configuration.getDimensions()) {
            DqdDimensionDaoBean storedBean = storedDims.get(newDim.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException("Dimension {0} not found in datamart.", newDim.getCode());
            }
            // The dimension's own id is set before its results are linked, so a failure among the
            // results still leaves the dimension id assigned.
            newDim.setId(storedBean.getId());
            linkConfig(newDim, storedBean);
        }

        DqdRuleDao ruleDao = getRuleDao();
        Map<String, DqdRuleDaoBean> storedRules = new HashMap<>();
        for (DqdRuleDaoBean bean : ruleDao.find()) {
            storedRules.put(bean.getCode(), bean);
        }
        for (IDqdRule newRule : configuration.getRules()) {
            DqdRuleDaoBean storedBean = storedRules.get(newRule.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException("Rule {0} not found in datamart.", newRule.getCode());
            }
            // Each rule gets its id, then its invalidity reasons are linked against the stored
            // reasons of that same stored rule.
            newRule.setId(storedBean.getId());
            linkConfig(newRule, storedBean);
        }

        DqdSystemDao systemDao = getSystemDao();
        Map<String, DqdSystemDaoBean> storedSystems = new HashMap<>();
        for (DqdSystemDaoBean bean : systemDao.find()) {
            storedSystems.put(bean.getCode(), bean);
        }
        for (IDqdConfiguration.IDqdSystem newSystem : configuration.getSystems()) {
            DqdSystemDaoBean storedBean = storedSystems.get(newSystem.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException("System {0} not found in datamart.", newSystem.getCode());
            }
            // A system's id is set, and then the whole subtree of source models, entities,
            // attributes, rule instances, filters and aggregations under it is linked.
            newSystem.setId(storedBean.getId());
            linkConfig(newSystem, storedBean);
        }

        DqdMasterEntityDao meDao = getMasterEntityDao();
        Map<String, DqdMasterEntityDaoBean> storedMes = new HashMap<>();
        for (DqdMasterEntityDaoBean bean : meDao.find()) {
            storedMes.put(bean.getCode(), bean);
        }
        for (DqdMasterEntity newMe : configuration.getMasterEntities()) {
            DqdMasterEntityDaoBean storedBean = storedMes.get(newMe.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException("Master entity {0} not found in datamart.", newMe.getCode());
            }
            // Master entities are linked only at their own level; no child records are looked up
            // for them.
            newMe.setId(storedBean.getId());
        }

    }

    /**
     * Results are fetched only for the stored dimension, so the same result code may appear in
     * different dimensions without colliding.
     */
    private void linkConfig(IDqdDimension dimension, DqdDimensionDaoBean dimensionBean) throws DqdException {
        DqdDimensionResultDao dimResultDao = getDimensionResultDao();
        Map<String, DqdDimensionResultDaoBean> storedDimResults = new HashMap<>();
        for (DqdDimensionResultDaoBean bean : dimResultDao.find(dimensionBean)) {
            storedDimResults.put(bean.getCode(), bean);
        }
        for (IDqdDimension.DqdDimensionResult newResult : dimension.getResults()) {
            DqdDimensionResultDaoBean storedBean = storedDimResults.get(newResult.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException(
                        "Dimension result {0} not found in dimension {1} in datamart.", newResult.getCode(), dimension.getCode());
            }
            newResult.setId(storedBean.getId());
        }
    }

    /**
     * Invalidity reasons are scoped to the stored rule in the same way, matched by code within
     * that rule only.
     */
    private void linkConfig(IDqdRule rule, DqdRuleDaoBean ruleBean) throws DqdException {
        DqdInvalidityReasonDao invalidityReasonDao = getInvalidityReasonDao();
        Map<String, DqdInvalidityReasonDaoBean> storedIRs = new HashMap<>();
        for (DqdInvalidityReasonDaoBean bean : invalidityReasonDao.find(ruleBean)) {
            storedIRs.put(bean.getCode(), bean);
        }
         for (DqdInvalidityReason newIR : rule.getInvalidityReasons()) {
            DqdInvalidityReasonDaoBean storedBean = storedIRs.get(newIR.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException(
                        "Invalidity reason {0} not found in rule {1} in datamart.", newIR.getCode(), rule.getCode());
            }         
            newIR.setId(storedBean.getId());
        }
    }

    /**
     * Source models are looked up within the stored system, so a model code only has to be unique
     * inside its system.
     */
    private void linkConfig(IDqdConfiguration.IDqdSystem system, DqdSystemDaoBean systemBean) throws DqdException {
        DqdSourceModelDao modelDao = getModelDao();
        Map<String, DqdModelDaoBean> storedModels = new HashMap<>();
        for (DqdModelDaoBean bean : modelDao.find(systemBean)) {
            storedModels.put(bean.getCode(), bean);
        }
        for (IDqdConfiguration.IDqdSourceModel newModel : system.getModels()) {
            DqdModelDaoBean storedBean = storedModels.get(newModel.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException(
                        "Source model {0} not found in source system {1} in datamart.", newModel.getCode(), system.getCode());
            }
            newModel.setId(storedBean.getId());
            linkConfig(newModel, storedBean);
        }
    }

    /**
     * Entities are matched by name rather than by code. After all entities and their children are
     * linked, the model's active filters and its aggregation tree are linked.
     */
    private void linkConfig(IDqdConfiguration.IDqdSourceModel model, DqdModelDaoBean modelBean) throws DqdException {
        DqdModelEntityDao entityDao = getEntityDao();
        Map<String, DqdEntityDaoBean> storedEntities = new HashMap<>();
        for (DqdEntityDaoBean bean : entityDao.find(modelBean)) {
            storedEntities.put(bean.getName(), bean);
        }
        for (DqdModelEntity newEntity : model.getEntities()) {
            DqdEntityDaoBean storedBean = storedEntities.get(newEntity.getName());
            if (storedBean == null) {
                throw new DqdDatamartException(
                        "Model entity {0} not found in source model {1} in datamart.", newEntity.getName(), model.getCode());
            }
            newEntity.setId(storedBean.getId());
            linkConfig(model, newEntity, storedBean);
        }
        
        // stored filters are keyed by attribute code, matched against the filter's column name
        DqdFilterDao filterDao = getFilterDao();
        Map<String, DqdFilterDaoBean> storedFilters = new HashMap<>();
        for (DqdFilterDaoBean bean : filterDao.find(modelBean.getId())) {
            storedFilters.put(bean.getAttCd(), bean);
        }
        // Only filters returned by getActiveFilters are linked here. Two active filters on the
        // same column resolve to the same stored row and get the same id.
        for (DqdFilter newFilter : model.getActiveFilters()) {
            String columnName = newFilter.getColumn().getName();
            DqdFilterDaoBean storedBean = storedFilters.get(columnName);
            if (storedBean == null) {
                throw new DqdDatamartException(
                        "Model filter {0} not found in source model {1} in datamart.", newFilter.getName(), model.getCode());
            }   
            
            // A filter's id is stored through setFilterId, not setId as the other model objects
            // use.
            newFilter.setFilterId(storedBean.getId());
        }
        
        // A top aggregation is optional. When one is configured, the stored top aggregation of the
        // model must exist and carry the same code. For example, configured "A" against stored "B"
        // fails with a message naming "A".
        DqdAggregation newTopAgg = model.getTopAggregation();
        if (newTopAgg != null) {
            DqdAggregationDao aggDao = getAggregationDao();
            DqdAggregationDaoBean storedTopAggBean = aggDao.findTop(modelBean);
            if ((storedTopAggBean == null) || !newTopAgg.getCode().equals(storedTopAggBean.getCode())) {
                throw new DqdDatamartException(
                        "Top aggregation {0} in source model {1} not found in datamart.", newTopAgg.getCode(), model.getCode());
            }
            newTopAgg.setId(storedTopAggBean.getId());
            // Descends into the aggregation tree starting from the matched top.
            linkConfig(newTopAgg, storedTopAggBean);
        }        
    }

    /**
     * Walks the aggregation tree recursively, so the recursion depth equals the tree depth.
     * Children are looked up only under the stored parent, and a leaf with no aggregations ends
     * the recursion because the loop has nothing to iterate.
     */
    private void linkConfig(DqdAggregation parentAggregation, DqdAggregationDaoBean parentAggBean) throws DqdException {
        DqdAggregationDao aggDao = getAggregationDao();
        Map<String, DqdAggregationDaoBean> storedAggregations = new HashMap<>();
        for (DqdAggregationDaoBean bean : aggDao.find(parentAggBean)) {
            storedAggregations.put(bean.getCode(), bean);
        }
        for (DqdAggregation newAgg : parentAggregation.getAggregations()) {
            DqdAggregationDaoBean storedBean = storedAggregations.get(newAgg.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException(
                        "Aggregation {0} not found in datamart.", newAgg.getCode());
            }
            newAgg.setId(storedBean.getId());
            linkConfig(newAgg, storedBean);
        }
    }

    /**
     * Links the columns and rule instances of one entity, both looked up only among the stored
     * rows of that entity.
     */
    private void linkConfig(IDqdConfiguration.IDqdSourceModel model, DqdModelEntity entity, DqdEntityDaoBean entityBean) throws DqdException {
        DqdAttributeDao attDao = getAttributeDao();
        Map<String, DqdAttributeDaoBean> storedAttributes = new HashMap<>();
        for (DqdAttributeDaoBean bean : attDao.find(entityBean)) {
            storedAttributes.put(bean.getCode(), bean);
        }
        for (DqdEntityColumn newAtt : entity.getColumns()) {
            // Each column's name is matched against the stored attribute code, so a column "X"
            // needs a stored attribute with code "X".
            DqdAttributeDaoBean storedBean = storedAttributes.get(newAtt.getName());
            if (storedBean == null) {
                throw new DqdDatamartException("Attribute {0} not found in datamart.", newAtt.getName());
            }
            newAtt.setId(storedBean.getId());
        }

        DqdRuleInstanceDao ruleInstanceDao = getRuleInstanceDao();
        Map<String, DqdRuleInstanceDaoBean> storedRuleInstances = new HashMap<>();
        for (DqdRuleInstanceDaoBean bean : ruleInstanceDao.find(entityBean)) {
            storedRuleInstances.put(bean.getCode(), bean);
        }
        // Uses getAllRuleInstances, so every rule instance the entity reports must have a stored
        // row with the same code, or linking stops at the first one missing.
        for (IDqdRule.IDqdRuleInstance newRuleInstance : entity.getAllRuleInstances()) {
            DqdRuleInstanceDaoBean storedBean = storedRuleInstances.get(newRuleInstance.getCode());
            if (storedBean == null) {
                throw new DqdDatamartException("Rule instance {0} not found in datamart.", newRuleInstance.getCode());
            }
            newRuleInstance.setId(storedBean.getId());
        }

    }
}
