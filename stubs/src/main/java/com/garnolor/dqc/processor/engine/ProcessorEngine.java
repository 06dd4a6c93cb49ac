// Stand-in for the host platform: the plan engine. It loads plan files of the plain XML form
// (steps input, output, csvReader, assign, csvWriter) and runs them in this thread; a run reports
// its errors to the reporter and never throws.
package com.garnolor.dqc.processor.engine;

import com.garnolor.dqc.commons.launch.DefaultLaunchSupport;
import com.garnolor.dqc.commons.launch.ILaunchSupport;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;
import com.garnolor.dqc.model.elements.CycleInModelDetectedException;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.steps.CreateStepException;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.internal.modelimpl.DefaultModelContext;
import com.garnolor.dqc.model.internal.modelimpl.DefaultProcessContextImpl;
import com.garnolor.dqc.processor.internal.plan.PlanModel;
import com.garnolor.dqc.processor.internal.plan.PlanStepConfig;
import com.garnolor.dqc.processor.internal.runner.ProcessStepMessenger;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessorEngine {
    public static final ProcessorEngine INSTANCE = new ProcessorEngine();

    public IModel createModel(File planFile, IFileSystem fs, IDatabaseSupport db, IContributedSupportRegistry contributed,
                              Map<String, String> params) throws InvalidLicenseException, InvalidConfigException, InvalidPluginConfigurationException {
        return PlanModel.load(planFile, fs);
    }

    public IModel createModel(File planFile, IFileSystem fs, IDatabaseSupport db, IAdapterSupport adapters, IContributedSupportRegistry contributed,
                              ILaunchSupport launchSupport, Map<String, String> params) throws InvalidLicenseException, InvalidConfigException, InvalidPluginConfigurationException {
        return PlanModel.load(planFile, fs);
    }

    public Runner createRunner(IModel model, int parallelism, ILogger logger, IObjectStorageContext storage)
            throws CreateStepException, StartupFailedException, CycleInModelDetectedException {
        PlanModel pm = (PlanModel) model;
        if (pm.validate().isFatal()) {
            throw new StartupFailedException("Plan " + pm.getPlanFile() + " has errors");
        }
        Map<PlanStepConfig, PlanStepConfig.StepInstance> instances = new LinkedHashMap<>();
        for (PlanStepConfig step : pm.getOrder()) {
            instances.put(step, step.createInstance());
        }
        DefaultProcessContextImpl pc = new DefaultProcessContextImpl(
                new DefaultModelContext(pm.getFileSystem(), null, null, null, new DefaultLaunchSupport()), logger, storage);
        return new Runner(instances, logger, pc);
    }

    /** Runs one plan, again and again, in the calling thread. */
    public static class Runner {
        private final Map<PlanStepConfig, PlanStepConfig.StepInstance> instances;
        private final ILogger logger;
        private final DefaultProcessContextImpl processContext;
        private volatile boolean stopped;

        private Runner(Map<PlanStepConfig, PlanStepConfig.StepInstance> instances, ILogger logger, DefaultProcessContextImpl pc) {
            this.instances = instances;
            this.logger = logger;
            this.processContext = pc;
        }

        public synchronized void run(Map<String, Object> params, IParameterHandler[] handlers, IProcessorEngineReporter reporter) {
            if (stopped) {
                reporter.log(IProcessorEngineReporter.ReportLevel.ERROR, new String[0], "The plan runner is stopped", null);
                return;
            }
            PlanStepConfig.RunContext ctx = new PlanStepConfig.RunContext(params, handlers, logger, processContext);
            Map<String, List<IRecord>> results = new HashMap<>();
            String current = null;
            try {
                instances.values().forEach(PlanStepConfig.StepInstance::beginRun);
                for (Map.Entry<PlanStepConfig, PlanStepConfig.StepInstance> e : instances.entrySet()) {
                    current = e.getKey().getId();
                    List<IRecord> in = e.getKey().getFrom() == null ? null : results.get(e.getKey().getFrom());
                    results.put(current, e.getValue().process(in, ctx));
                }
            } catch (Exception e) {
                reporter.log(IProcessorEngineReporter.ReportLevel.ERROR, new String[]{current}, "Step '" + current + "' failed", e);
            } finally {
                instances.values().forEach(PlanStepConfig.StepInstance::endRun);
            }
        }

        public void stop() {
            stopped = true;
            processContext.stop();
        }

        public RuntimeModel getRuntimeModel() {
            return new RuntimeModel(instances);
        }
    }

    /** The running steps of a runner. */
    public static class RuntimeModel {
        private final Map<PlanStepConfig, PlanStepConfig.StepInstance> instances;

        private RuntimeModel(Map<PlanStepConfig, PlanStepConfig.StepInstance> instances) {
            this.instances = instances;
        }

        public ProcessStepMessenger[] getNodes(boolean all) {
            return instances.entrySet().stream()
                    .map(e -> new ProcessStepMessenger(e.getKey().getId(), e.getValue()))
                    .toArray(ProcessStepMessenger[]::new);
        }
    }
}
