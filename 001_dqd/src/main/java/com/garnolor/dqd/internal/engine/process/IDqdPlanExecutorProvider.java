package com.garnolor.dqd.internal.engine.process;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.core.IDqdRunContext;

import java.util.Map;

/**
 * Provider for a runner of a rule plan. Holds necessary definitions of input
 * and output parameters and formats and for each execution creates a runner for the rule plans.
 * Each runner is used for a single execution and needs to be disposed.
 *
 */
public interface IDqdPlanExecutorProvider {

    /**
     * Keyed by endpoint name, matching the keys of the inputs map passed to run.
     */
    Map<String, IRecordFormat> getInputFormats();

    Map<String, IRecordFormat> getOutputFormats();

    /**
     * Each call creates a new executor for a single run. The caller must dispose it afterwards.
     */
    IDqdPlanExecutor createExecutor() throws DqdException;

    /**
     * Rule plan executor.
     * Single instance is used for only one {@link #run} execution.
     *
     */
    interface IDqdPlanExecutor extends IDisposableHandler {

        /**
         * Run the plan for the given input records. Generated output records must be reported via {@code outputs}.
         *
         * @param runContext execution context
         * @param inputs named input endpoints with assigners
         * @param outputs named output endpoints with assigners
         * @param parameters named parameters of the execution
         */
        void run(IDqdRunContext runContext,
                 Map<String, DqdPlanEndpoint<?>> inputs,
                 Map<String, DqdPlanEndpoint<?>> outputs,
                 Map<String, Object> parameters) throws DqdException;
    }

    /**
     * Pairs a record holder with the assigner that moves values between plan records and
     * processing records.
     */
    class DqdPlanEndpoint<H> {
        private final H holder;
        private final IDqdPlanAssign assigner;

        public DqdPlanEndpoint(H holder, IDqdPlanAssign assigner) {
            this.holder = holder;
            this.assigner = assigner;
        }

        public IDqdPlanAssign getAssigner() {
            return assigner;
        }

        public H getHolder() {
            return holder;
        }
    }

    interface IDqdPlanAssign {

        /**
         * Copies values from procRecord into the plan input record.
         */
        void assignInput(IRecord record, IDqdProcRecord procRecord);

        /**
         * Returns the processing record that results from the plan output record.
         */
        IDqdProcRecord assignOutput(IDqdProcRecord procRecord, IRecord record);
    }
}
