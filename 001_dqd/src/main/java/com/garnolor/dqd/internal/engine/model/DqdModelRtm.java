package com.garnolor.dqd.internal.engine.model;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdModelRtm;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.internal.engine.DqdElementRtm;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines and provide access to a DQD model. Model is a collection of
 * systems.
 *
 * @.impl This implementation contains definition of the model and provides access to
 * {@link DqdSystemRtm} instances used to process the systems.
 *
 */
public class DqdModelRtm extends DqdElementRtm<IDqdConfiguration> implements IDqdModelRtm {

    /**
     * The list keeps systems in configuration order. The map only serves lookup by code.
     */
    private final Collection<IDqdSystemRtm> systems = new ArrayList<IDqdSystemRtm>();
    private final Map<String, IDqdSystemRtm> systemsByCode = new HashMap<String, IDqdSystemRtm>();

    /**
     * Create definition of the model based on provided configuration
     *
     * @param context                   a DQD context
     * @param factory                   the plan executor provider factory
     * @param config                    model configuration
     * @param taskFactory               a factory of processing tasks
     * @param drillThrough              a specification of drill-through functionality
     * @throws DqdException
     *             thrown when the config is not correct
     */
    public DqdModelRtm(
            IDqdContext context,
            IDqdPlanExecutorProviderFactory factory,
            IDqdConfiguration config,
            IDqdTaskFactory<IDqdRunnableProcessing> taskFactory,
            IDqdDrillThrough drillThrough
    ) throws DqdException {
        // The model itself has no code; null is passed in its place.
        super(context, null, config);
        
        // Each system eagerly builds its source models, formats and tasks. A DqdException from any
        // system aborts construction of the whole model.
        for(IDqdConfiguration.IDqdSystem system: config.getSystems()) {
            // The same context, factories and drill-through setting are passed to every system.
            DqdSystemRtm systemRtm = new DqdSystemRtm(context, factory, taskFactory, system, drillThrough);
            systems.add(systemRtm);
            // If two systems share a code, the later one replaces the earlier in the map, while
            // both stay in the list.
            systemsByCode.put(systemRtm.getCode(), systemRtm);
        }
    }

    @Override
    public Collection<IDqdSystemRtm> getSystems() {
        // Returns the internal collection itself.
        return systems;
    }

    @Override
    public IDqdSystemRtm getSystemByCode(String code) {
        // Returns null for a code that matches no system.
        return systemsByCode.get(code);
    }

}
