/*
 * Defines a workflow task that runs DQD processing for one system on a named engine and waits for
 * it to finish. Validation only checks that the engine set and the named engine exist.
 * createInstance evaluates every parameter value as a semi-expression and passes the resulting
 * name-to-value map to a private executable. That executable evaluates the system expression at
 * run time, resolves the system in the engine's current configuration, starts the run and blocks
 * until a result arrives. The result code OK or FAILURE, or any exception, is mapped to a
 * TaskResult.
 */
package com.garnolor.dqd.ext.adt;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutableConfig;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.adt.core.TaskResult;
import com.garnolor.adt.internal.core.runtime.EwfRuntimeException;
import com.garnolor.adt.tools.CombinedLogger;
import com.garnolor.adt.tools.EwfLogTools;
import com.garnolor.adt.tools.TimeCounter;
import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Obsolete;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowExpression;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.DqdTaskResult;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;
import com.garnolor.dqd.core.IDqdExecutor;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Create DQD task in EWF.
 */
@WorkflowTask(largeIcon = "icons/RunDQDProcessing.large.png", category = @WorkflowTaskCategory("wf.category.common"), needsServer = true)
@DisplayName("dqd.wf.label.RunDqdProcessing")
@Invisible
@Obsolete
public class RunDqdProcessing implements IEwfTaskExecutableConfig {

    /**
     * Defaults to "DQD". The task instance copies the value when it is created.
     */
    private String engineName = "DQD";
    /**
     * This holds a semi-expression, not a literal code. It is evaluated only inside run.
     */
    private String system;
    /**
     * Starts as an empty array, so with no parameters configured the loop in createInstance runs
     * zero times and the map stays empty.
     */
    private DqdEwfParamBean[] parameters = new DqdEwfParamBean[0];

    @Override
    public void validate(IValidationContext context, PathContext path) {
        // Uses the same adapter-based lookup as the deploy task. The system and the parameters are
        // not checked here.
        IDqdEngineSet dqdEngineSet = context.getAdapter(IDqdEngineSet.class);
        if (dqdEngineSet == null) {
            context.addMessage(Severity.ERROR, "dqd.validate.engine.missing", null, path);
        } else {
            IDqdEngine dqdEngine = dqdEngineSet.getEngineByName(engineName);
            if (dqdEngine == null) {
                context.addMessage(Severity.ERROR, "dqd.validate.engine.unknown", new Object[]{engineName}, path);
            }
        }
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        Map<String, String> params = new HashMap<>();
        for (DqdEwfParamBean p : parameters) {
            // Parameter values are evaluated once, when the instance is created, and not again
            // during run.
            String value = ctx.evaluateEwfSemiExpressionToString(p.getValue(), false);
            // If two beans have the same name, the later one wins. For example, "d"="1" followed
            // by "d"="2" leaves "d" mapped to "2".
            params.put(p.getName(), value);
        }
        // system is passed unevaluated, unlike the parameter values.
        return new RunDqdProcessingTaskInstance(ctx, engineName, system, params);
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * implementation
     * ----------------------------------------------------------------------------------------------------------------- */
    private static class RunDqdProcessingTaskInstance implements IEwfTaskExecutable {

        private final IEwfTaskExecutionContext taskContext;
        private final String engineName;
        private final String system;
        /**
         * Assigned only in the constructor. It holds the map built in createInstance.
         */
        private Map<String, String> parameters;

        private RunDqdProcessingTaskInstance(IEwfTaskExecutionContext taskContext, String engineName, String system, Map<String, String> parameters) {
            this.engineName = engineName;
            this.system = system;
            this.taskContext = taskContext;
            this.parameters = parameters;
        }

        @Override
        public TaskResult run() {
            // Created before the try so that the finally block closes it on every return and on
            // every exception.
            CombinedLogger logger = EwfLogTools.createCombinedLoggers(taskContext);
            try {
                TimeCounter tc = new TimeCounter();

                logger.info("starting...");

                IDqdEngineSet dqdEngineSet = taskContext.getService(IDqdEngineSet.class);
                if (dqdEngineSet == null) {
                    throw new EwfRuntimeException("Cannot find DQD engine");
                }

                IDqdEngine dqdEngine = dqdEngineSet.getEngineByName(engineName);
                if (dqdEngine == null) {
                    throw new EwfRuntimeException(MessageFormat.format("Unknown DQD engine {0}", engineName));
                }

                // Evaluated here, at run time. The parameters were already evaluated at creation.
                String systemCode = taskContext.evaluateEwfSemiExpressionToString(system, false);

                // The system is looked up in the configuration the engine is using now, so a
                // system that has only been refreshed but not yet deployed may not be found.
                IDqdConfiguration.IDqdSystem dqdSystem = dqdEngine.getCurrentConfiguration().getSystemByCode(systemCode);
                if (dqdSystem == null) {
                    throw new EwfRuntimeException(MessageFormat.format("Unknown DQD system {0}", systemCode));
                }

                logger.info("Executing DQD processing for " + dqdSystem.getCode());
                // run returns a handle straight away. waitFor blocks this thread until the
                // processing reports a result.
                IDqdExecutor.IDqdTaskHandle taskHandle = dqdEngine.run(dqdSystem, parameters);

                DqdTaskResult result = taskHandle.waitFor();
                // This is logged before the result code is examined, so "Finished!" also appears
                // for a FAILURE result.
                logger.info("Finished! " + EwfLogTools.makeTimeSpentMsg(tc));

                switch (result.getResultCode()) {
                    case OK:
                        return TaskResult.OK_RESULT;
                    case FAILURE:
                        // The exception carried by the DQD result becomes the task failure. It is
                        // not logged as fatal, unlike the exceptions caught below.
                        return new TaskResult(result.getException());
                    default:
                        // This exception is caught by the handler below, so an unexpected code
                        // still ends as a failed TaskResult.
                        throw new IllegalStateException("Unknown result code: " + result.getResultCode());
                }

            } catch (Exception e) {
                logger.fatal("Error processing task", e);
                return new TaskResult(e);
            } finally {
                logger.close();
            }
        }
    }

    @Required
    @DisplayPriority(priority = 5)
    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    @Required
    @DisplayPriority(priority = 10)
    @WorkflowExpression(semiExpression = true)
    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    @Expanded
    @DisplayPriority(priority = 100)
    public DqdEwfParamBean[] getParameters() {
        return parameters;
    }

    public void setParameters(DqdEwfParamBean[] parameters) {
        this.parameters = parameters;
    }

    /** Name-value pair describing DQD parameter. */
    @DisplayExpression("${name}")
    public static class DqdEwfParamBean {
        private String name;
        private String value;

        @Required
        @DisplayPriority(priority = 10)
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Required
        @DisplayPriority(priority = 100)
        @WorkflowExpression(semiExpression = true)
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
