/*
 * Runs one engine runner as a plan executor that is fed from DQD holders and drains into them. The
 * constructor indexes the runtime model's input and output step instances by id. Each run connects
 * every input step to a queue over the endpoint with the same key, or to an always-closed empty
 * source. It connects every output step to a queue or to a sink that discards records. It then
 * runs the runner with the parameters and a shared reporter, and turns any ERROR-level report into
 * a DqdProcessingException.
 */
package com.garnolor.dqd.internal.engine.process.dqc;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.processor.engine.IProcessorEngineReporter;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.processor.internal.runner.ProcessStepMessenger;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdRecordHolder;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DqdLocalPlanExecutor implements IDqdPlanExecutorProvider.IDqdPlanExecutor {
    /**
     * Not final because dispose sets it to null; after that, run must not be called.
     */
    private ProcessorEngine.Runner runner;
    private final File planFile;
    /**
     * Filled once from the runtime model and reused by every run. The keys are step ids, which the
     * endpoint maps passed to run must match.
     */
    private final Map<String, InputStep.InputStepInstance> inputSteps = new HashMap<>();
    private final Map<String, OutputStep.OutputStepInstance> outputSteps = new HashMap<>();
    /**
     * A single reporter serves all runs, so it is reset at the start of each run.
     */
    private final DqdErrorDetectionReporter errorDetectionReporter = new DqdErrorDetectionReporter();

    public DqdLocalPlanExecutor(ProcessorEngine.Runner runner, File planFile) {
        this.runner = runner;
        this.planFile = planFile;
        loadSteps(runner, this.inputSteps, InputStep.InputStepInstance.class);
        loadSteps(runner, this.outputSteps, OutputStep.OutputStepInstance.class);
    }

    @Override
    public void run(Map<String, IDqdPlanExecutorProvider.DqdPlanEndpoint<?>> inputs, Map<String, IDqdPlanExecutorProvider.DqdPlanEndpoint<?>> outputs, Map<String, Object> params) throws DqdException {
        // Without this reset, an error from a previous run would still be flagged and would make
        // this run throw.
        this.errorDetectionReporter.reset();
        // Stays null when params is null or empty; in both cases params itself is still handed to
        // the runner unchanged.
        IParameterHandler[] paramHandlers = null;
        if (params != null && params.size() > 0) {
            paramHandlers = new IParameterHandler[]{new DqdParamHandler(params)};
        }

        // inputs must not be null. Entries whose key matches no input step are ignored.
        for (Map.Entry<String, InputStep.InputStepInstance> me : this.inputSteps.entrySet()) {
            InputStep.InputStepInstance step = me.getValue();
            IDqdPlanExecutorProvider.DqdPlanEndpoint<IDqdRecordHolder> input = (IDqdPlanExecutorProvider.DqdPlanEndpoint<IDqdRecordHolder>) inputs.get(me.getKey());
            // A step with no endpoint gets EMPTY_INPUT, which reports itself closed and returns a
            // null batch, so the step sees no records.
            if (input == null) {
                step.connect(EMPTY_INPUT);
                continue;
            }
            step.connect(new DqdLocalPlanInputQueue(input, step));
        }

        for (Map.Entry<String, OutputStep.OutputStepInstance> me : this.outputSteps.entrySet()) {
            OutputStep.OutputStepInstance step = me.getValue();
            IDqdPlanExecutorProvider.DqdPlanEndpoint<IDqdHolder> output = (IDqdPlanExecutorProvider.DqdPlanEndpoint<IDqdHolder>) outputs.get(me.getKey());
            if (output == null) {
                step.connect(EMPTY_OUTPUT);
                continue;
            }
            step.connect(new DqdLocalPlanOutputQueue(output));
        }

        // The reporter collects ERROR reports while this call runs and is checked only after it
        // returns. Only the last error reported is kept.
        this.runner.run(params, paramHandlers, this.errorDetectionReporter);
        if (this.errorDetectionReporter.isError()) {
            // {0} is filled with the plan file's absolute path and {1} with the reporter's
            // combined message and exception dump.
            throw new DqdProcessingException("Plan \"{0}\" execution failed: {1}", new Object[]{this.planFile.getAbsolutePath(), this.errorDetectionReporter.getErrorMessage()});
        }
    }

    /**
     * Keeps each node from getNodes(false) whose step is an instance of cls or a subtype, keyed by
     * node id. A later node with an id already present replaces the earlier one.
     */
    private static <S> void loadSteps(ProcessorEngine.Runner runner, Map<String, S> stepMap, Class<? extends S> cls) {
        for (ProcessStepMessenger stepInfo : runner.getRuntimeModel().getNodes(false)) {
            if (cls.isAssignableFrom(stepInfo.getStep().getClass())) {
                stepMap.put(stepInfo.getId(), stepInfo.getStep());
            }
        }

    }

    @Override
    public void dispose() throws Exception {
        if (this.runner != null) {
            this.runner.stop();
            this.runner = null;
            this.inputSteps.clear();
            this.outputSteps.clear();
        }

    }

    /**
     * Answers the engine's parameter lookups from a string copy of the run parameters, for keys of
     * the form params.<name>.
     */
    private static class DqdParamHandler implements IParameterHandler {
        private static final String prefix = "dqd";
        private final Map<String, String> params = new HashMap<>();

        /**
         * Every value must be non-null, because toString is called on each one.
         */
        public DqdParamHandler(Map<String, Object> params) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                this.params.put(entry.getKey(), entry.getValue().toString());
            }

        }

        public String getPrefix() {
            return "dqd";
        }

        /**
         * Splits the key at its first '.' (char 46). "params.limit" looks up "limit" and
         * "params.a.b" looks up "a.b", while "limit" or "other.limit" yield null.
         */
        public String getValue(String key) {
            int idx = key.indexOf(46);
            if (idx != -1 && idx < key.length()) {
                String prefix = key.substring(0, idx);
                String suffix = key.substring(idx + 1);
                if (prefix.equals("params")) {
                    return suffix != null ? this.params.get(suffix) : null;
                }
            }

            return null;
        }

        /**
         * Falls back to def both when the name is absent and when the key lacks the params prefix.
         */
        public String getValue(String key, String def) {
            String value = this.getValue(key);
            return value != null ? value : def;
        }

        public void setValue(String key, String value) {
            throw new UnsupportedOperationException("setValue() is not supported for " + this.getClass());
        }
    }

    /**
     * Records only ERROR-level reports and ignores every other level. Each new error overwrites
     * the previous one.
     */
    private class DqdErrorDetectionReporter implements IProcessorEngineReporter {
        private boolean error;
        private Throwable errorThrowable;
        private String errorMessage;

        private DqdErrorDetectionReporter() {
            this.error = false;
        }

        public void reset() {
            this.error = false;
            this.errorThrowable = null;
            this.errorMessage = null;
        }

        private void setError(Throwable throwable, String message) {
            this.error = true;
            this.errorThrowable = throwable;
            this.errorMessage = message;
        }

        public boolean isError() {
            return this.error;
        }

        /**
         * Joins the message and the throwable's message with " - ", then appends the full dump.
         * For example, message "Step failed" with a cause whose message is "boom" gives "Step
         * failed - boom" followed by the dump. A blank message is dropped along with the
         * separator, and with neither part set the result is empty.
         */
        public String getErrorMessage() {
            StringBuilder sb = new StringBuilder();
            if (StringUtil.trimToNull(this.errorMessage) != null) {
                sb.append(this.errorMessage);
            }

            if (StringUtil.trimToNull(this.errorMessage) != null && this.errorThrowable != null) {
                sb.append(" - ");
            }

            if (this.errorThrowable != null) {
                sb.append(this.errorThrowable.getMessage());
                sb.append(ExceptionUtil.collectFullExceptionDump(this.errorThrowable));
            }

            return sb.toString();
        }

        public void log(IProcessorEngineReporter.ReportLevel level, String[] trace, String message, Throwable cause) {
            if (level == IProcessorEngineReporter.ReportLevel.ERROR) {
                this.setError(cause, message);
            }

        }

        /**
         * The message key is stored as the error message; path and params are not used.
         */
        public void reportError(IProcessorEngineReporter.ReportLevel level, String[] path, String key, Object[] params, Throwable cause) {
            if (level == IProcessorEngineReporter.ReportLevel.ERROR) {
                this.setError(cause, key);
            }

        }

        public void reportError(IProcessorEngineReporter.ReportLevel level, String[] path, String key, Object[] params, String detail) {
            if (level == IProcessorEngineReporter.ReportLevel.ERROR) {
                this.setError((Throwable) null, key);
            }

        }
    }

    /**
     * Stateless, so one shared instance serves every executor; it always reports closed and its
     * getBatch returns null.
     */
    private static final IQueueOutputEndpoint EMPTY_INPUT = new IQueueOutputEndpoint() {
        public boolean isClosed() {
            return true;
        }

        public IRecord[] getBatch() throws InterruptedException {
            return null;
        }

        public void close() {
        }
    };

    private static final IQueueInputEndpoint EMPTY_OUTPUT = new IQueueInputEndpoint() {
        public void putBatch(IRecord[] records) throws InterruptedException {
        }

        public boolean isClosed() {
            return true;
        }

        public void close() {
        }
    };
}
