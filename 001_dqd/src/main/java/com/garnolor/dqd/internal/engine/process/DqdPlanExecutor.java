/*
 * Wraps a processor engine runner for one plan file. The constructor resolves and checks the file,
 * builds and validates the model, creates the runner and indexes its record-cache input and output
 * steps by node id. run executes the plan, optionally with parameters under the "params." key
 * form, and turns any ERROR report into a DqdProcessingException. dispose stops the runner and
 * clears the step maps; after it, run cannot be used since planRunner is null.
 */
package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.model.util.IParameterHandler;
import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.environment.IObjectStorageContext;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.processor.engine.IProcessorEngineReporter;
import com.garnolor.dqc.processor.engine.InvalidConfigException;
import com.garnolor.dqc.processor.engine.InvalidLicenseException;
import com.garnolor.dqc.processor.engine.InvalidPluginConfigurationException;
import com.garnolor.dqc.processor.engine.ProcessorEngine;
import com.garnolor.dqc.processor.internal.runner.ProcessStepMessenger;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.core.IDqdContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around ProcessorEngine, exposing only the interface that's necessary for DQD.<br>
 * Contains {@link IDisposableHandler} interface and its {@link IDisposableHandler#dispose()} method.
 * Classes which use DqdPlanExecutor should create it and call its dispose() method afterwards.
 *
 */
public class DqdPlanExecutor implements IDisposableHandler {

	/**
	 * Not final because dispose sets it to null.
	 */
	private ProcessorEngine.Runner planRunner;
    /**
     * Keyed by runtime node id, filled once from the runner in the constructor.
     */
    private final Map<String, IRecordCacheInputStep> inputs;
    private final Map<String, IRecordCacheOutputStep> outputs;
    private final File planFile;

    /**
     * One reporter reused for every run; each run resets it first so earlier errors do not leak
     * into the next result.
     */
    private final DqdErrorDetectionReporter errorDetectionReporter = new DqdErrorDetectionReporter();

    public DqdPlanExecutor(String planFileName, IDqdContext context, int parallelism) throws DqdConfigException {
        this.planFile = context.resolveFile(planFileName);
        // Checks the resolved plan is an existing regular file before any model is built.
        context.assertTrue(this.planFile != null && this.planFile.isFile(), "Plan file '"+planFileName+"' not found");

        // The runner is built with a context created for this plan file, not with the one passed
        // in.
        context = context.createLocalContext(this.planFile);

        this.planRunner = createRunner(this.planFile, context, parallelism);

        // locateByClass reads planRunner, so it must follow createRunner.
        this.inputs = locateByClass(IRecordCacheInputStep.class);
        this.outputs = locateByClass(IRecordCacheOutputStep.class);
    }

    /**
     * Stops the plan runner.
     * To be called after the DqdPlanExecutor is used.
     */
    public void dispose() {
        try {
            // The null check makes a second dispose a no-op; the maps are cleared only when a
            // runner was stopped.
            if (this.planRunner != null) {
                this.planRunner.stop();
                this.planRunner = null;

                this.inputs.clear();
                this.outputs.clear();
            }
        } catch (Exception e) {
            // Disposal failures are printed to standard error and not rethrown.
            System.err.println("Error while disposing " + this.toString());
            e.printStackTrace();
        }
    }

    private ProcessorEngine.Runner createRunner(File planFile, IDqdContext ctx, int parallelism) throws DqdConfigException {
        final ProcessorEngine pe = ProcessorEngine.INSTANCE;

        // The runner's model is built with no parameters.
        IModel m = buildModel(planFile, ctx, Collections.<String, String>emptyMap());

        ModelMessages mms = m.validate();
        // Only fatal validation results stop creation; the message lists ERROR and SOFT_ERROR
        // entries with their sub-messages.
        if (mms.isFatal()) {
            throw new DqdConfigException(ctx.getCurrentConfigurationArtifact(), "Cannot start '" + planFile + "' due to severe errors:\n" + dumpMessages(mms, true));
        }

        try {
        	// Any exception from runner creation is wrapped with the plan path and the
        	// configuration artifact.
        	return pe.createRunner(m, parallelism, ctx.getLogger(), ctx.getComponentService(IObjectStorageContext.class));
		} catch (Exception e) {
			throw new DqdConfigException(ctx.getCurrentConfigurationArtifact(), "Plan '" + planFile + "' failed to load: " + e, e);
		}
    }

    /**
     * Takes the database support, file system and contributed-support registry from ctx and maps
     * the three checked engine exceptions to RuntimeException with a cause-specific message.
     */
    public static IModel buildModel(File planFile, IDqdContext ctx, Map<String, String> params) {
        final ProcessorEngine pe = ProcessorEngine.INSTANCE;

        try {
        	IDatabaseSupport dbSupport = ctx.getComponentService(IDatabaseSupport.class);
			IFileSystem fs = ctx.getComponentService(IFileSystem.class);
			IContributedSupportRegistry contributedSupport = ctx.getComponentService(IContributedSupportRegistry.class);
			IModel m = pe.createModel(planFile, fs, dbSupport, contributedSupport, params);
            return m;
        } catch (InvalidLicenseException e) {
            throw new RuntimeException("License is invalid: " + e, e);
        } catch (InvalidConfigException e) {
            throw new RuntimeException("Plan '" + planFile + "' failed to load: " + e, e);
        } catch (InvalidPluginConfigurationException e) {
        	throw new RuntimeException("Plugin configuration is invalid: " + e, e);
        }
    }

    public static <T> List<T> locateStepsByClass(IModel m, Class<T> clazz) {
        List<T> ret = new ArrayList<>();

        for (IStepReference stepRef : m.getSteps()) {
            IProcessStepConfig step = stepRef.getStep();
            // Exact class match: subclasses are not returned, unlike locateByClass, which uses
            // isAssignableFrom. Null steps are skipped.
            if (step != null && step.getClass() == clazz) {
                ret.add((T) step);
            }
        }

        return ret;
    }

    private <T> Map<String, T> locateByClass(Class<T> stepClass) {
        Map<String, T> ret = new HashMap<>();

        ProcessStepMessenger[] nodes = planRunner.getRuntimeModel().getNodes(false);
        for (ProcessStepMessenger stepInfo : nodes) {
            // Any step assignable to stepClass matches, so implementations of the interface are
            // found; a repeated id would replace the earlier entry.
            if (stepClass.isAssignableFrom(stepInfo.getStep().getClass())) {
                ret.put(stepInfo.getId(), (T) stepInfo.getStep());
            }
        }

        return ret;
    }

    private String dumpMessages(final ModelMessages mms, boolean onlyFatal) {
        PluginConfiguration pc = PluginConfiguration.getInstance();
        IMessageResources ress = pc.getMessageResources();
        StringBuilder sb = new StringBuilder();
        printMsgs(mms, ress, "", sb, onlyFatal);

        return sb.toString();
    }

    private void printMsgs(final ModelMessages mms, final IMessageResources ress, String indent, StringBuilder collector, boolean onlyFatal) {
        for (ModelMessage msg : mms.getMessages()) {
            Severity sev = msg.getSeverity();
            
            // With onlyFatal, messages other than ERROR and SOFT_ERROR are skipped together with
            // all their sub-messages, since the recursion below is not reached.
            if (onlyFatal && sev != Severity.ERROR && sev != Severity.SOFT_ERROR) {
                continue;
            }
            
            
            // Line form: indent, severity in brackets, text from the message resources, then the
            // model element id in parentheses.
            collector.append(indent + "[" + sev + "] " + msg.toString(ress) + "(" + msg.getModelElementId() + ") \n");

            ModelMessages subMsgs = msg.getSubMessages();
            // Sub-messages are printed one tab deeper, so nesting shows as indentation.
            printMsgs(subMsgs, ress, indent + "\t", collector, onlyFatal);
        }
    }

    public Map<String, IRecordCacheInputStep> getInputs() {
		return inputs;
	}

	public Map<String, IRecordCacheOutputStep> getOutputs() {
		return outputs;
	}

	public void run() throws DqdException {
		errorDetectionReporter.reset();
		// No parameters and no handlers; errors reach the reporter, which is checked after run
		// returns.
		planRunner.run(null, null, errorDetectionReporter);

		if (errorDetectionReporter.isError()) {
			throw new DqdProcessingException("Plan \"{0}\" execution failed: {1}", new Object[] {planFile.getAbsolutePath(), errorDetectionReporter.getErrorMessage()});
		}

	}

	public void run(Map<String, Object> params) throws DqdException {
		errorDetectionReporter.reset();
		IParameterHandler[] paramHandlers = null;
		// Handlers are added only for a non-empty map, but params is passed to the runner either
		// way.
		if (params != null && params.size() > 0) {
			paramHandlers = new IParameterHandler[] { new DqdParamHandler(params) };
		}
		planRunner.run(params, paramHandlers, errorDetectionReporter);

		if (errorDetectionReporter.isError()) {
			throw new DqdProcessingException("Plan \"{0}\" execution failed: {1}", new Object[] { planFile.getAbsolutePath(),
					errorDetectionReporter.getErrorMessage() });
		}
	}

	/** Parameter handler for {@link ProcessorEngine.Runner#run(Map, IParameterHandler[], IProcessorEngineReporter)}
     *  Handles exclusively parameters starting with "dqd." prefix. All other parameters are ignored. */
	private static class DqdParamHandler implements IParameterHandler {

		/**
		 * Returned by getPrefix.
		 */
		private final static String prefix = "dqd";
		private final Map<String, String> params = new HashMap<>();

		public DqdParamHandler(Map<String, Object> params) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Values are stored as their toString text, so each value must be non-null.
				this.params.put(entry.getKey(), entry.getValue().toString());
			}
		}

		public String getPrefix() {
		  return prefix;
		}

		public String getValue(String key) {
			// Splits at the first dot and serves only the "params" prefix. Example: "params.limit"
			// gives idx 6, prefix "params", suffix "limit", and returns the stored "limit" value;
			// "params.a.b" looks up "a.b"; "other.x" or a key without a dot returns null.
			int idx = key.indexOf('.');
			if (idx != -1 && idx < key.length()) {
				String prefix = key.substring(0, idx);
				String suffix = key.substring(idx+1);
				if (prefix.equals("params")) {
					if (suffix != null)
						return params.get(suffix);
				}
			}

			return null;
		}

		public String getValue(String key, String def) {
			String value = getValue(key);
			// Falls back to def when the key is not served or has no value.
			return (value != null)?value:def;
		}

		public void setValue(String key, String value) {
			// Read-only: values come only from the map given at construction.
			throw new UnsupportedOperationException("setValue() is not supported for " + getClass());
		}
	}

    private class DqdErrorDetectionReporter implements IProcessorEngineReporter {

    	/**
    	 * setError overwrites these, so after a run only the last ERROR report is kept.
    	 */
    	private boolean error = false;
    	private Throwable errorThrowable;
    	private String errorMessage;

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
			return error;
		}

    	public String getErrorMessage() {
    		// Joins the message, a " - " separator when both parts exist, then the throwable's
    		// message followed by its full exception dump; blank messages are left out.
    		StringBuilder sb = new StringBuilder();
    		if (StringUtil.trimToNull(errorMessage) != null) {
    			sb.append(errorMessage);
    		}

    		if (StringUtil.trimToNull(errorMessage) != null && errorThrowable != null) {
    			sb.append(" - ");
    		}

			if (errorThrowable != null) {
    			sb.append(errorThrowable.getMessage());
    			sb.append(ExceptionUtil.collectFullExceptionDump(errorThrowable));

    		}

			return sb.toString();
		}

   		public void log(ReportLevel level, String[] trace, String message, Throwable cause) {
   			// Only ERROR level marks the run as failed; other levels are ignored.
   			if (level == ReportLevel.ERROR) {
   				setError(cause, message);
   			}
    	}

		public void reportError(ReportLevel level, String[] path, String key, Object[] params, Throwable cause) {
			if (level == ReportLevel.ERROR) {
   				// The key becomes the error message; params and path are not used.
   				setError(cause, key);
   			}
		}

		public void reportError(ReportLevel level, String[] path, String key, Object[] params, String detail) {
			if (level == ReportLevel.ERROR) {
   				// No throwable here, and the detail text is not kept.
   				setError(null, key);
   			}
		}
    }

}
