package com.garnolor.dqd.internal.engine.model;

import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdHolderProviderConfig;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDrillThrough;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.internal.engine.DqdElementRtm;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;
import com.garnolor.dqd.internal.factory.DqdRuntimeFactory;
import com.garnolor.dqd.internal.factory.IDqdHolderProviderRtmFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines and provide access to a data source model.
 *
 * @.impl Data source model instantiate {@link IDqdHolderProviderRtm} instances using factory.
 * This class also creates the formats for all entities within the model.
 * Finally, it creates a {@link IDqdProcessingTask} instance and binds the formats to it.
 *
 */
public class DqdSourceModelRtm extends DqdElementRtm<IDqdConfiguration.IDqdSourceModel> implements IDqdSystemRtm.IDqdSourceModelRtm {

    private final IDqdHolderProviderRtm dataSource;
    private final IDqdHolderProviderRtm dataOutput;
    private final Map<DqdModelEntity, DqdProcRecordFormat> formats;
    private final IDqdProcessingTask<IDqdRunnableProcessing> task;

    /**
     * Create definition of the source model based on provided configuration
     *
     * @param context
     *            a DQD context
     * @param planExecutorProviderfactory
     *            the plan executor provider factory
     * @param config
     *            source model configuration
     * @param taskFactory
     *            a factory of processing tasks
     * @param drillThrough
     *            a specification of drill-through functionality
     * @throws DqdException
     *             thrown when the config is not correct
     */
    public DqdSourceModelRtm(
            IDqdContext context,
            IDqdPlanExecutorProviderFactory planExecutorProviderfactory,
            IDqdTaskFactory<IDqdRunnableProcessing> taskFactory, IDqdConfiguration.IDqdSourceModel config,
            IDqdDrillThrough drillThrough
    ) throws DqdException {
        // The element code is the source model's configured code.
        super(context, config.getCode(), config);

        IDqdHolderProviderConfig sourceBean = config.getSourceConfigBean();
        // The cast requires the adapted factory for the source bean to be a holder provider
        // factory; otherwise it throws ClassCastException.
        IDqdHolderProviderRtmFactory sourceFactory = (IDqdHolderProviderRtmFactory) DqdRuntimeFactory.retrieveAdaptedFactory(sourceBean);
        dataSource = sourceFactory.create(context, planExecutorProviderfactory, config);

        // Formats must exist before the task is created, because they are handed to the task
        // factory.
        formats = createFormats(config);

        task = taskFactory.createTask(config, formats);

        IDqdHolderProviderConfig outputBean = config.getOutputConfigBean();
        // The output factory is only used when drill-through plan output is enabled and an output
        // bean is configured.
        IDqdHolderProviderRtmFactory outputFactory = (IDqdHolderProviderRtmFactory) DqdRuntimeFactory.retrieveAdaptedFactory(outputBean);

        // In every other case dataOutput stays null, and getDataOutput returns null.
        dataOutput = (drillThrough.isPlanOutputEnabled() && (outputBean != null)) ? 
                outputFactory.create(context, planExecutorProviderfactory, config) :
                null;
    }

    /**
     * Builds the formats in two passes. The first pass creates one format per entity. The second
     * pass resolves child serializers against the full map, because a format may refer to an
     * entity that is created later in the loop.
     */
    private static Map<DqdModelEntity, DqdProcRecordFormat> createFormats(IDqdConfiguration.IDqdSourceModel model) {
        Map<DqdModelEntity, DqdProcRecordFormat> out = new HashMap<DqdModelEntity, DqdProcRecordFormat>();
        for (DqdModelEntity entity : model.getEntities()) {
            // Every entity gets the same model-wide aggregation list.
            List<DqdAggregation> aggregations = model.getAggregations();
            DqdProcRecordFormat format = new DqdProcRecordFormat(entity, aggregations);
            // Entities that are equal as map keys keep only the last format.
            out.put(entity, format);
        }

        for (DqdProcRecordFormat format : out.values()) {
            // The map already holds every entity of this model at this point.
            format.resolveChildSerializers(out);
        }
        return out;
    }

    /**
     * Lets {@link DqdSystemRtm} create a merged map of the entity formats
     * of all its source models.
     *
     * @return the map
     */
    protected Map<DqdModelEntity, DqdProcRecordFormat> getFormats() {
        return formats;
    }

    @Override
    public IDqdHolderProviderRtm getDataSource() {
        return dataSource;
    }

    @Override
    public IDqdHolderProviderRtm getDataOutput() {
        // Null unless plan output is enabled and an output bean exists.
        return dataOutput;
    }

    @Override
    public IDqdProcessingTask<IDqdRunnableProcessing> getTask() {
        return task;
    }

}
