/*
 * Runs one processing pass for a caller-supplied strategy. Command-line arguments become
 * processing info, and only the process command is accepted. Options become processing components,
 * and then the strategy creates a handle and a model runtime before each requested system code
 * runs in turn. The run overloads chain from raw arguments down to components, so callers can
 * enter at any level. A failure inside one system is logged as a warning and the loop moves on,
 * while failures before the loop or in finish propagate and launch turns them into exit status 18.
 */
package com.garnolor.dqd.engine;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdModelRtm;
import com.garnolor.dqd.core.IDqdSystemRtm;
import com.garnolor.dqd.internal.cmdline.DqdCmdLineCommand;
import com.garnolor.dqd.internal.cmdline.DqdOptionsBean;
import com.garnolor.dqd.internal.engine.process.DqdProcessingReporter;

import java.text.MessageFormat;

public class DqdProcessingRunner {

    /**
     * Strategy called in a fixed order: createHandle once, createRuntime once with that handle,
     * runSystem once per system code, then finish once. If validation, createHandle or
     * createRuntime throws, finish is never reached.
     */
    public static interface IDqdProcRunnable<H> {
        public H createHandle(DqdProcessingComponents pc) throws Exception;
        public IDqdModelRtm createRuntime(H handle, DqdProcessingComponents pc) throws Exception;
        public void runSystem(H handle, DqdProcessingComponents pc, IDqdSystemRtm rtm, IDqdProcessingReporter reporter) throws Exception;
        public void finish(H handle) throws Exception;
    }
    
    /**
     * Exits the JVM with the status from launch: 0 on success, 18 when an exception escaped the
     * run.
     */
    public static <H> void main(IDqdProcRunnable<H> r, String[] args, ILogger logger) {
        System.exit(launch(r, args, logger));
    }
    
    public static <H> int launch(IDqdProcRunnable<H> r, String[] args, ILogger logger) {
        int result = 0;
        try {
            run(r, args, logger);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Same failure status that DqdProcessor.main passes to System.exit.
            result = 18;
        }
        return result;
    }
    
    public static <H> void run(IDqdProcRunnable<H> r, String[] args, ILogger logger) throws Exception {
        DqdProcessingInfo pi = new DqdProcessingInfo(args);
        run(r, pi, logger);
    }

    public static <H> void run(IDqdProcRunnable<H> r, DqdProcessingInfo pi, ILogger logger) throws Exception {
        // Any other command fails the whole run before components are created.
        if (pi.getCommand() != DqdCmdLineCommand.CMD_PROCESS) {
            throw new DqdProcessingException(MessageFormat.format("Only process command is supported, {0} used", pi.getCommand()));
        }

        run(r, pi.getOptions(), pi.getSysCodes(), logger);
    }

    public static <H> void run(
        IDqdProcRunnable<H> r,
        DqdOptionsBean options,
        String[] sysCodes,
        ILogger logger
    ) throws Exception {
        DqdProcessingComponents components = DqdProcessingComponents.create(options, logger);
        run(r, components, sysCodes);
    }
    
    public static <H> void run(
        IDqdProcRunnable<H> r,
        DqdProcessingComponents components,
        String[] sysCodes
    ) throws Exception {
        // Checked before createHandle, so the strategy is not touched if this check throws.
        components.validateSysCodes(sysCodes);
        IDqdContext configCtx = components.context;
        ILogger logger = configCtx.getLogger();
        H handle = r.createHandle(components);
        IDqdModelRtm modelRtm = r.createRuntime(handle, components);
        
        // Process the specified systems
        for (String sysCode : sysCodes) {
            logger.info("Running " + sysCode);
            long timeStart = System.currentTimeMillis();
            // Each system gets its own reporter, with a sub-logger named after its system code.
            IDqdProcessingReporter progressReporter = new DqdProcessingReporter(sysCode, logger.createSubLogger(sysCode));

            // Lookup and runSystem failures are caught per system, so the remaining systems still
            // run and launch still returns 0.
            try {
                IDqdSystemRtm systemRtm = modelRtm.getSystemByCode(sysCode);
                r.runSystem(handle, components, systemRtm, progressReporter);

                // Elapsed time is end minus start. For example, start 1000 ms and end 4500 ms
                // passes 3500 ms to TimeUtil.formatTime.
                logger.info(MessageFormat.format("Processing {0} finished successfully in {1}.", sysCode, TimeUtil.formatTime(System.currentTimeMillis() - timeStart)));
            } catch (Exception ex) {
                logger.warn(MessageFormat.format("Processing {0} finished with failure.", sysCode), ex);
            }
        }

        logger.info("Processing finished.");
        // Runs after the loop even when some systems failed, since those failures were caught
        // above.
        r.finish(handle);
    }
    
}
