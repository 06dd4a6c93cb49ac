/*
 * Describes a validated plan's inputs and outputs and creates executors for it. The constructor
 * picks the enabled, non-bypassed input and output steps and stores a record format per step id.
 * Input formats are built from each step's column definitions, while output formats are taken from
 * the step itself. The format getters return read-only views of these maps. createExecutor builds
 * a fresh engine runner with the configured parallelism on every call and wraps it in a
 * DqdLocalPlanExecutor.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.model.elements.CycleInModelDetectedException;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.CreateStepException;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.elements.steps.refs.StepMode;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.processor.engine.StartupFailedException;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.core.IDqdContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DqdLocalPlanExecutorProvider implements IDqdPlanExecutorProvider {
    private final IDqdContext ctx;
    private final IModel model;
    private final File planFile;
    private final int parallelism;
    /**
     * Keyed by step id and filled only in the constructor.
     */
    private final Map<String, IRecordFormat> inputFormats = new HashMap<>();
    private final Map<String, IRecordFormat> outputFormats = new HashMap<>();

    DqdLocalPlanExecutorProvider(IDqdContext ctx, IModel model, File planFile, int parallelism) {
        this.ctx = ctx;
        this.model = model;
        this.planFile = planFile;
        this.parallelism = parallelism;
        loadInputFormats(this.inputFormats, findSteps(model, InputStep.class));
        loadOutputFormats(this.outputFormats, findSteps(model, OutputStep.class));
    }

    @Override
    public Map<String, IRecordFormat> getInputFormats() {
        return Collections.unmodifiableMap(this.inputFormats);
    }

    @Override
    public Map<String, IRecordFormat> getOutputFormats() {
        return Collections.unmodifiableMap(this.outputFormats);
    }

    /**
     * Disabled steps and steps in BYPASS mode are skipped. The rest are kept, in model order, when
     * their step is an instance of cls or a subtype.
     */
    private static <S> Collection<S> findSteps(IModel model, Class<? extends S> cls) {
        Collection<S> out = new ArrayList<>();

        for (IStepReference sr : model.getSteps()) {
            if (!sr.isDisabled() && sr.getMode() != StepMode.BYPASS) {
                IProcessStepConfig step = sr.getStep();
                if (cls.isAssignableFrom(((Object) step).getClass())) {
                    out.add((S) step);
                }
            }
        }

        return out;
    }

    /**
     * Each input step gets its own format with one read-write column per definition, in definition
     * order, locked once complete. For example, columns a and b give a two-column format a, b.
     */
    private static void loadInputFormats(Map<String, IRecordFormat> fmtMap, Collection<InputStep> steps) {
        for (InputStep step : steps) {
            StandardRecordFormat srf = new StandardRecordFormat();

            for (ColumnDef cd : step.getColumns()) {
                srf.addColumn(new ColumnInfo(cd.getType(), cd.getName(), AccessMode.RW));
            }

            srf.lock();
            ((Map) fmtMap).put(step.getId(), srf);
        }

    }

    /**
     * Uses the format the output step reports rather than building one.
     */
    private static void loadOutputFormats(Map<String, IRecordFormat> fmtMap, Collection<OutputStep> steps) {
        for (OutputStep step : steps) {
            fmtMap.put(step.getId(), step.outputFormat());
        }

    }

    @Override
    public IDqdPlanExecutorProvider.IDqdPlanExecutor createExecutor() throws DqdException {
        // Each call yields an independent runner. Only the three engine startup exceptions are
        // wrapped in DqdException; any other exception propagates.
        try {
            ProcessorEngine pe = ProcessorEngine.INSTANCE;
            ProcessorEngine.Runner runner = pe.createRunner(this.model, this.parallelism, this.ctx.getLogger(), this.ctx.getComponentService(IObjectStorageContext.class));
            return new DqdLocalPlanExecutor(runner, this.planFile);
        } catch (CreateStepException | StartupFailedException | CycleInModelDetectedException e) {
            throw new DqdException("Failed to create plan executor runner.", e);
        }
    }
}
