/*
 * Builds a system and its source models from a system bean, giving each model its own child
 * validation context keyed by model code. Models are kept in bean order and looked up by code. The
 * aggregated output tasks are taken from the bean as they stand, and the id can be set once and
 * then cleared with clearId.
 */
package com.garnolor.dqd.config.model;

import com.garnolor.dqd.config.beans.DqdModelBean;
import com.garnolor.dqd.config.beans.DqdSystemBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.rules.DqdRuleLibrary;
import com.garnolor.dqd.config.tasks.IDqdAggregatedOutputTaskConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DqdSystem implements IDqdConfiguration.IDqdSystem {

    private Long id;
    private final String code;
    private final String name;
    private final String description;

    /**
     * LinkedHashMap keeps models in bean order, and getModels returns them in that order as a
     * fresh list; a repeated code replaces the earlier model with no check here.
     */
    private final Map<String, DqdSourceModel> models = new LinkedHashMap<>();
    private final IDqdConfiguration configuration;

    private final List<IDqdAggregatedOutputTaskConfig> aggregatedOutputsTasks;

    public DqdSystem(DqdSystemBean systemBean, DqdRuleLibrary ruleLibrary, IDqdConfiguration configuration, IDqdConfigValidationContext configCtx) {
        this.code = systemBean.getCode();
        this.name = systemBean.getName();
        this.description = systemBean.getDescription();
        this.configuration = configuration;

        for (DqdModelBean modelBean : systemBean.getModels()) {
            // Each model receives this system while the constructor is still running.
            // aggregatedOutputsTasks is still null when a model is built, while code, name,
            // description and configuration are already set.
            this.models.put(modelBean.getCode(),
                    new DqdSourceModel(this, modelBean, ruleLibrary, configCtx.createChildValidationContext("models", modelBean.getCode())));
        }

        if (systemBean.getAggregatedOutputs() == null) {
            this.aggregatedOutputsTasks = Collections.emptyList();
        } else {
            // Fixed-size list backed by the bean's array; a null array becomes an empty list
            // instead.
            this.aggregatedOutputsTasks = Arrays.asList(systemBean.getAggregatedOutputs());
        }
    }

    public void setId(Long id) {
        // A second call throws until clearId sets the id back to null.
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

    public IDqdConfiguration getConfiguration() {
        return this.configuration;
    }

    public IDqdConfiguration.IDqdSourceModel getModelByCode(String code) {
        return this.models.get(code);
    }

    public List<IDqdConfiguration.IDqdSourceModel> getModels() {
        return new ArrayList<IDqdConfiguration.IDqdSourceModel>(this.models.values());
    }

    public List<IDqdAggregatedOutputTaskConfig> getAggregatedOutputsTasks() {
        return this.aggregatedOutputsTasks;
    }

    @Override
    public String toString() {
        return String.format("DqdSystem [id=%s, code=%s]", this.id, this.code);
    }

}
