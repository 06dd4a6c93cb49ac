/*
 * Describes a DQD configuration as a navigable hierarchy. The configuration holds systems,
 * dimensions, master entities and rules. Each system links back to its configuration and holds
 * source models and aggregated output tasks. Each model links to its system and holds entities,
 * filters, aggregations, output tasks and holder provider configs for its source and output. Every
 * level can carry a datamart ID through IDatamartLinkable, systems and models can be looked up by
 * code, and apart from getters a model also lets its filter list be replaced or unlinked.
 */
package com.garnolor.dqd.config.core;

import com.garnolor.dqd.config.dimensions.DqdMainDimension;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.model.DqdMasterEntity;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.config.tasks.IDqdAggregatedOutputTaskConfig;
import com.garnolor.dqd.config.tasks.IDqdOutputTaskConfig;

import java.util.List;

/**
 * DQD configuration interface, only read-only methods.
 */
public interface IDqdConfiguration extends IDatamartLinkable {

    IDqdSystem getSystemByCode(String code);

    List<IDqdSystem> getSystems();

    List<IDqdDimension> getDimensions();

    DqdMainDimension getMainDimension();

    List<DqdMasterEntity> getMasterEntities();

    List<DqdMasterEntity> getTopMasterEntities();

    List<IDqdRule> getRules();

    DqdRuleLibrary getRuleLibrary();


    /**
     * Interface defining common methods to access information about a DQD source model.
     */
    interface IDqdSourceModel extends IDatamartLinkable, IHasCode {

        @Override
        String getCode();

        String getName();

        String getDescription();

        IDqdSystem getSystem();

        IDqdHolderProviderConfig getSourceConfigBean();

        IDqdHolderProviderConfig getOutputConfigBean();

        List<IDqdOutputTaskConfig> getOutputRecordsTasks();

        String getFullCode();

        List<DqdModelEntity> getEntities();

        DqdModelEntity getEntityByName(String valueCode);

        /**
         * Get core entity from this model.
         *
         * @return core/central/top-level entity of this model
         */
        DqdModelEntity getCentralEntity();

        List<DqdFilter> getActiveFilters();

        List<DqdFilter> getAllFilters();

        /**
         * One of the few non-getter methods here; it replaces the model's whole filter list
         * instead of adding to it.
         */
        void setAllFilters(List<DqdFilter> newFilters);

        void unlinkAllFilters();

        DqdAggregation getTopAggregation();

        List<DqdAggregation> getAggregations();

    }

    /**
     * Interface defining common methods to access information about a DQD source system.
     */
    interface IDqdSystem extends IDatamartLinkable, IHasCode {

        String getName();

        String getDescription();

        /**
         * Back-reference from a system to its configuration; together with getSystem on models it
         * lets navigation run both up and down the hierarchy.
         */
        IDqdConfiguration getConfiguration();

        IDqdSourceModel getModelByCode(String code);

        List<IDqdSourceModel> getModels();

        List<IDqdAggregatedOutputTaskConfig> getAggregatedOutputsTasks();
    }
}
