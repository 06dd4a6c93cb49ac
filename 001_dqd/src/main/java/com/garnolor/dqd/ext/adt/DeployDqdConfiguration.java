/*
 * Defines a workflow task that makes a named DQD engine reload its configuration and then deploy
 * it. validate only adds error messages when the engine set or the named engine cannot be found.
 * createInstance passes the engine name to a private executable, which repeats the same lookup at
 * run time through the task context's services. The run checks the engine state after refreshing
 * and deploys only when that state is DIFFERENT_CONFIG. Any exception in the run is logged and
 * returned as a failed TaskResult.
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
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Obsolete;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.WorkflowTask;
import com.garnolor.dqc.model.annotations.WorkflowTaskCategory;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqd.core.DqdEngineStateCode;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;

import java.text.MessageFormat;

/**
 * Create DQD task in EWF.
 */
@WorkflowTask(largeIcon = "icons/DeployDQDConfiguration.large.png", category = @WorkflowTaskCategory("wf.category.common"), needsServer = true)
@DisplayName("dqd.wf.label.DeployDqdConfiguration")
@Invisible
@Obsolete
public class DeployDqdConfiguration implements IEwfTaskExecutableConfig {

    /**
     * Defaults to "DQD". validate and createInstance each read whatever value is set at the moment
     * they are called.
     */
    private String engineName = "DQD";

    @Override
    public void validate(IValidationContext context, PathContext path) {
        // At validation time the engine set comes from the context's adapter lookup, not from the
        // service lookup that run uses. A null result gives the "missing" message and skips the
        // name check.
        IDqdEngineSet dqdEngineSet = context.getAdapter(IDqdEngineSet.class);
        if (dqdEngineSet == null) {
            context.addMessage(Severity.ERROR, "dqd.validate.engine.missing", null, path);
        } else {
            IDqdEngine dqdEngine = dqdEngineSet.getEngineByName(engineName);
            if (dqdEngine == null) {
                // The engine name is passed as the single argument of the message.
                context.addMessage(Severity.ERROR, "dqd.validate.engine.unknown", new Object[]{engineName}, path);
            }
        }
    }

    @Override
    public IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx) {
        // The name is copied into the instance here, so a later setEngineName call does not change
        // an instance that already exists.
        return new DeployDqdConfigurationTaskInstance(engineName, ctx);
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * implementation
     * ----------------------------------------------------------------------------------------------------------------- */
    private static class DeployDqdConfigurationTaskInstance implements IEwfTaskExecutable {

        private final IEwfTaskExecutionContext taskContext;
        private final String engineName;

        private DeployDqdConfigurationTaskInstance(String engineName, IEwfTaskExecutionContext taskContext) {
            this.taskContext = taskContext;
            this.engineName = engineName;
        }

        @Override
        public TaskResult run() {
            // The logger is created before the try so that the finally block can close it on every
            // path, including failures.
            CombinedLogger logger = EwfLogTools.createCombinedLoggers(taskContext);
            try {
                TimeCounter tc = new TimeCounter();

                logger.info("starting...");

                IDqdEngineSet dqdEngineSet = taskContext.getService(IDqdEngineSet.class);
                if (dqdEngineSet == null) {
                    // This is thrown inside the try, so it is logged and returned as a failed
                    // result instead of leaving run.
                    throw new EwfRuntimeException("Cannot find DQD engine");
                }

                IDqdEngine dqdEngine = dqdEngineSet.getEngineByName(engineName);
                if (dqdEngine == null) {
                    throw new EwfRuntimeException(MessageFormat.format("Unknown DQD engine {0}", engineName));
                }

                logger.info("Deploying DQD configuration");
                // refreshConfiguration has to run before the state is read. The check below
                // expects it to leave the engine in DIFFERENT_CONFIG, and any other code aborts
                // the task before anything is deployed.
                dqdEngine.refreshConfiguration();
                if (dqdEngine.getState().getCode() != DqdEngineStateCode.DIFFERENT_CONFIG) {
                    throw new EwfRuntimeException("Refresh configuration failed, engine state is " + dqdEngine.getState().getCode());
                }
                // This is reached only after the state check has passed.
                dqdEngine.deployNewConfiguration();

                logger.info("Finished! " + EwfLogTools.makeTimeSpentMsg(tc));
                return TaskResult.OK_RESULT;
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
}
