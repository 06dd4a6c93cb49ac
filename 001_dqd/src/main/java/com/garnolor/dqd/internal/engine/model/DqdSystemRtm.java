package com.garnolor.dqd.internal.engine.model;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.internal.engine.DqdElementRtm;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines and provide access to a DQD system. System is a collection of source
 * models.
 *
 * @.impl This implementation contains definition of the system and provides access to
 * {@link DqdSourceModelRtm} instances used to process the particular source model.
 *
 */
public class DqdSystemRtm extends DqdElementRtm<IDqdConfiguration.IDqdSystem> implements IDqdSystemRtm {

    /**
     * The list keeps models in configuration order. The map only serves lookup by code.
     */
    private final Collection<IDqdSourceModelRtm> models = new ArrayList<IDqdSourceModelRtm>();
    private final Map<String, IDqdSourceModelRtm> modelsByCode = new HashMap<String, IDqdSourceModelRtm>();
    /**
     * Entity formats merged from all source models of this system. When two models contain equal
     * entities, the format of the later model wins.
     */
    private final Map<DqdModelEntity, DqdProcRecordFormat> formats = new HashMap<DqdModelEntity, DqdProcRecordFormat>();

    /**
     * Create definition of the system based on provided configuration
     *
     * @param context                   a DQD context
     * @param factory                   the plan executor provider factory
     * @param config                    system configuration
     * @param taskFactory               a factory of processing tasks
     * @param drillThrough              a specification of drill-through functionality
     * @throws DqdException
     *             thrown when the config is not correct
     */
    public DqdSystemRtm(
            IDqdContext context,
            IDqdPlanExecutorProviderFactory factory, 
            IDqdTaskFactory<IDqdRunnableProcessing> taskFactory,
            IDqdConfiguration.IDqdSystem config,
            IDqdDrillThrough drillThrough)
            throws DqdException {
        super(context, config.getCode(), config);
        // Each source model is built eagerly. A DqdException from any model aborts construction of
        // the whole system.
        for (IDqdConfiguration.IDqdSourceModel model : config.getModels()) {
            DqdSourceModelRtm modelRtm = new DqdSourceModelRtm(context, factory, taskFactory, model, drillThrough);
            models.add(modelRtm);
            // If two models share a code, the later one replaces the earlier in the map, while
            // both stay in the list.
            modelsByCode.put(modelRtm.getCode(), modelRtm);
            formats.putAll(modelRtm.getFormats());
        }
    }

    @Override
    public Collection<IDqdSourceModelRtm> getModels() {
        return models;
    }

    @Override
    public IDqdSourceModelRtm getModelByCode(String code) {
        // Returns null for a code that matches no model.
        return modelsByCode.get(code);
    }

    @Override
    public DqdProcRecordFormat getEntityFormat(DqdModelEntity entity) {
        // Returns null for an entity that is in no source model of this system.
        return formats.get(entity);
    }

    @Override
    public void dispose() {
        // Disposes the context held by this element. DqdModelRtm passes one and the same context
        // to every system it builds.
        context.dispose();
    }
    
}
