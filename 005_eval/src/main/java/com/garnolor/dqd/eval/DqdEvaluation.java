/*
 * Prepares evaluation for every source model of every system in a configuration, then runs one
 * model on request. The constructor builds a DqdModelEvaluation per model, keyed by model code.
 * For each entity it registers a record holder with the shared holder provider, using the format
 * that the model evaluation produced. processModel looks up the model and runs its task against
 * that shared provider. dispose releases the holders first and then whatever the disposable holder
 * still tracks.
 */
package com.garnolor.dqd.eval;

import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.io.DisposableHolder;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.IDqdTaskFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.eval.process.DqdRecordHolder;
import com.garnolor.dqd.eval.process.DqdSimpleHolderProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class DqdEvaluation {
    /**
     * Shared by every holder the creator makes, so that dispose can release anything still left
     * open.
     */
    private final DisposableHolder disposableHolder = new DisposableHolder();
    /**
     * Keyed by model code. A later model with the same code replaces the earlier entry.
     */
    private final Map<String, DqdModelEvaluation> evalModels = new HashMap<>();
    private final DqdSimpleHolderProvider holderProvider;

    public DqdEvaluation(IDqdConfiguration configuration, DqdProcServices services) throws DqdException {
        // Default wiring: the evaluation task factory plus a DqdRecordHolder for each entity.
        this(configuration, new DqdEvalTaskFactory(services), (f, d) -> new DqdRecordHolder(f, d));
    }

    public DqdEvaluation(IDqdConfiguration configuration, IDqdTaskFactory<IDqdProcessing> factory, BiFunction<DqdProcRecordFormat, DisposableHolder, IDqdHolder> holderCreator) throws DqdException {
        // The lambda reads this.disposableHolder only when a holder is created. By then the field
        // is set, because field initialisers run before the constructor body.
        this.holderProvider = new DqdSimpleHolderProvider(f -> holderCreator.apply(f, this.disposableHolder));

        for (IDqdConfiguration.IDqdSystem system : configuration.getSystems()) {
            for (IDqdConfiguration.IDqdSourceModel model : system.getModels()) {
                DqdModelEvaluation evalModel = new DqdModelEvaluation(model, factory);

                this.evalModels.put(model.getCode(), evalModel);
                model.getEntities().forEach(entity -> {
                    // Holders are keyed by entity, so an entity registered again from another
                    // model replaces the earlier holder.
                    this.holderProvider.registerEntity(entity, evalModel.getFormats().get(entity));
                });
            }
        }
    }

    public DqdModelEvaluation getModelEvaluation(String model) {
        return this.evalModels.get(model);
    }

    public IDqdHolderProvider getHolderProvider() {
        return holderProvider;
    }

    public void processModel(String model, IDqdProcessing processing, IDqdProcessingReporter progressReporter) throws DqdException {
        // A code that was never registered yields null here, and the next line then throws
        // NullPointerException.
        DqdModelEvaluation evalModel = this.evalModels.get(model);

        evalModel.getEvalTasksRunner().run(processing, this.holderProvider, progressReporter);
    }

    public void dispose() {
        this.holderProvider.dispose();
        this.disposableHolder.disposeUndisposed();
    }
}
