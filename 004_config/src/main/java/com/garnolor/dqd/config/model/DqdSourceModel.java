/*
 * Builds the runtime form of one source model from its bean and checks it against the validation
 * context along the way. The constructor runs in a fixed order: it creates the entities, picks the
 * single central entity, resolves relationships outward from it, confirms every other entity got a
 * parent, then builds the aggregation tree and the filters bound to central-entity columns.
 * Filters come in two stages: active filters exist after construction, while the full list must be
 * supplied later through setAllFilters before getAllFilters can be read. unlinkAllFilters resets
 * that stage, and the id follows the same set-once pattern with clearId.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqd.config.beans.DqdAggregationBean;
import com.garnolor.dqd.config.beans.DqdEntityBean;
import com.garnolor.dqd.config.beans.DqdModelBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdHolderProviderConfig;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.tasks.IDqdOutputTaskConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DqdSourceModel implements IDqdConfiguration.IDqdSourceModel {

    private Long id;
    private final String code;
    private final String name;
    private final String description;
    private final DqdSystem system;

    private final IDqdHolderProviderConfig sourceConfigBean;
    private final IDqdHolderProviderConfig outputConfigBean;

    /**
     * Keyed by entity name; a second entity with the same name replaces the first in this map.
     */
    private final Map<String, DqdModelEntity> entities = new HashMap<>();
    private final DqdModelEntity centralEntity;
    private final DqdAggregation topAggregation;
    private final List<DqdAggregation> aggregations;

    private final List<DqdFilter> activeFilters = new ArrayList<>();
    /**
     * Null until setAllFilters runs and again after unlinkAllFilters; getAllFilters throws while
     * it is null.
     */
    private List<DqdFilter> allFilters = null;

    private final List<IDqdOutputTaskConfig> outputRecordsTasks;

    public DqdSourceModel(DqdSystem system, DqdModelBean modelBean, DqdRuleLibrary ruleLibrary, IDqdConfigValidationContext configCtx) {

        this.code = modelBean.getCode();
        this.name = modelBean.getName();
        this.description = modelBean.getDescription();
        this.system = system;

        // create entities and find the single one marked as central

        IDqdConfigValidationContext centralEntityCtx = configCtx.createChildValidationContext("centralEntity");
        // Holds the entity marked central so far; a second marked entity is reported as ambiguous,
        // and the later one is kept.
        DqdModelEntity ce = null;
        for (DqdEntityBean entityBean : modelBean.getEntities()) {
            DqdModelEntity entity = new DqdModelEntity(entityBean, ruleLibrary, configCtx);
            // put returns the entity previously stored under this name, so a non-null result
            // signals a duplicate.
            DqdModelEntity old = this.entities.put(entity.getName(), entity);
            IDqdConfigValidationContext entityCtx = configCtx.createChildValidationContext("entities", entity.getName());
            entityCtx.validateNull(old, "duplicate",
                    "Duplicate entity {0} in {1}", entity.getName(), this.code);

            if (entityBean.isCentralEntity()) {
                centralEntityCtx.validateNull(ce, "ambiguous",
                        "More than one central entity: {0}, {1} in model {2}", ce != null ? ce.getName() : "", entityBean.getName(), this.code);
                ce = entity;
            }
        }

        centralEntityCtx.validateNotNull(ce, "missing",
                "No central entity in model {0}", this.code);
        this.centralEntity = ce;
        // Resolution starts from the central entity with no parent. The connectivity loop below
        // reads getParentEntity, so it has to run after this step.
        if (this.centralEntity != null) {
            this.centralEntity.resolveRelationships(null, this.entities, configCtx);
            this.centralEntity.resolveMultiEntityRules(ruleLibrary, configCtx);
        }

        // check that all entities are connected to the central entity
        for (DqdModelEntity entity : this.entities.values()) {
            // Every entity except the central one needs a parent; an entity left without one is
            // reported as not connected to the model.
            if (entity != this.centralEntity) {
                IDqdConfigValidationContext entityCtx = configCtx.createChildValidationContext("entities", entity.getName());
                entityCtx.validateNotNull(entity.getParentEntity(), "missing_parent",
                        "Entity {0} is not connected in model {1}", entity.getName(), this.code);
            }
        }

        this.sourceConfigBean = modelBean.getSource();
        this.outputConfigBean = modelBean.getOutput();

        if (modelBean.getOutputRecords() == null) {
            this.outputRecordsTasks = Collections.emptyList();
        } else {
            // Arrays.asList gives a fixed-size list backed by the bean's array.
            this.outputRecordsTasks = Arrays.asList(modelBean.getOutputRecords());
        }

        if (modelBean.getAggregations() != null && modelBean.getAggregations().getAggregation() != null) {

            DqdAggregationBean topAggBean = modelBean.getAggregations().getAggregation();
            // Built with no parent aggregation and the central entity, which is still null here if
            // no entity was marked central.
            this.topAggregation = new DqdAggregation(topAggBean, null, this.centralEntity, ruleLibrary, configCtx);
            this.aggregations = new ArrayList<>();
            collectAggregations(this.aggregations, this.topAggregation);
        } else {
            this.topAggregation = null;
            this.aggregations = Collections.emptyList();
        }

        // active filters
        if (this.centralEntity != null) {
            for (DqdModelBean.DqdFilterBean filterBean : modelBean.getFilters()) {
                IDqdConfigValidationContext columnCtx = centralEntityCtx.createChildValidationContext("columns", filterBean.getCode());
                columnCtx.validateNotNull(this.centralEntity.getColumnType(filterBean.getColumnName()), "null",
                    "Filter column {0} does not exist on central entity {1} in model {2}",
                    filterBean.getColumnName(), this.centralEntity.getName(), this.code);

                // Each filter's id is the list size before it is added, so ids run 0, 1, 2 in bean
                // order; the third filter gets 2L.
                this.activeFilters.add(new DqdFilter(filterBean, Long.valueOf(this.activeFilters.size()), this, this.centralEntity.getColumn(filterBean.getColumnName())));
            }
        }
    }

    public void setId(Long id) {
        // Set-once: a second call throws until clearId resets the field to null.
        if (this.id == null) {
            this.id = id;
        } else {
            throw new IllegalStateException("Attempt to set ID more than once.");
        }
    }

    public Long getId() {
        return this.id;
    }

    public void clearId() {
        this.id = null;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public IDqdConfiguration.IDqdSystem getSystem() {
        return this.system;
    }

    /**
     * Joins the system code and the model code with a dot, e.g. system "S1" and model "M1" give
     * "S1.M1".
     */
    public String getFullCode() {
        return this.system.getCode() + "." + this.code;
    }

    public IDqdHolderProviderConfig getSourceConfigBean() {
        return this.sourceConfigBean;
    }

    public IDqdHolderProviderConfig getOutputConfigBean() {
        return this.outputConfigBean;
    }

    public List<IDqdOutputTaskConfig> getOutputRecordsTasks() {
        return this.outputRecordsTasks;
    }

    public List<DqdModelEntity> getEntities() {
        // Returns a new list on each call; its order follows the HashMap and is not defined.
        return new ArrayList<DqdModelEntity>(this.entities.values());
    }

    public DqdModelEntity getEntityByName(String name) {
        return this.entities.get(name);
    }

    public DqdModelEntity getCentralEntity() {
        return this.centralEntity;
    }

    public DqdAggregation getTopAggregation() {
        return this.topAggregation;
    }

    public List<DqdAggregation> getAggregations() {
        return this.aggregations;
    }

    public List<DqdFilter> getActiveFilters() {
        // Unlike getEntities, this returns the field itself rather than a copy.
        return this.activeFilters;
    }

    public void setAllFilters(List<DqdFilter> allFilters) {
        if (this.allFilters != null) {
            throw new IllegalStateException("Filters are already set!");
        }

        // start from the active filters and append the given ones not already listed
        Set<DqdFilter> knownFilters = new HashSet<>(this.activeFilters);
        for (DqdFilter filter : allFilters) {
            if (!knownFilters.contains(filter)) {
                knownFilters.add(filter);
            }
        }

        this.allFilters = new ArrayList<>(knownFilters);
        // Sorting uses DqdFilter's natural ordering, so the final order does not depend on the
        // HashSet's iteration order.
        Collections.sort(this.allFilters);
    }

    public List<DqdFilter> getAllFilters() {
        if (this.allFilters == null) {
            throw new IllegalStateException("Filters are still undefined. Filters must be initiated at first!");
        }
        return this.allFilters;
    }

    public void unlinkAllFilters() {
        // Clears the full list so that setAllFilters may be called again.
        this.allFilters = null;
    }

    /**
     * Depth-first, parent before children: a top aggregation A with children B and C, where B has
     * child D, yields A, B, D, C.
     */
    private void collectAggregations(List<DqdAggregation> collectedAggs, DqdAggregation aggregation) {
        collectedAggs.add(aggregation);
        for (DqdAggregation agg : aggregation.getAggregations()) {
            collectAggregations(collectedAggs, agg);
        }
    }

    @Override
    public String toString() {
        return String.format("DqdSourceModel [id=%s, code=%s, system=%s]", this.id, this.code, this.system);
    }
}
