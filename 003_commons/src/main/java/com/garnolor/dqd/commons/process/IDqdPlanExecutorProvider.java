package com.garnolor.dqd.commons.process;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.exceptions.DqdException;

import java.util.Map;

/**
 * Interface for plan executor plugin. Is used to create executor of plan.
 */
public interface IDqdPlanExecutorProvider {


    /** @return formats of all inputs the planned has */
    Map<String,IRecordFormat> getInputFormats();

    /** @return formats of output the planned has */
    Map<String,IRecordFormat> getOutputFormats();

    /** @return new instance of executor */
    IDqdPlanExecutor createExecutor() throws DqdException;

    /**
     * The executor is also a disposable handler, so whoever creates it through createExecutor is
     * responsible for disposing of it.
     */
    interface IDqdPlanExecutor extends IDisposableHandler {

        /**
         * Executes the plan on information from inputs and returns results to outputs.
         *
         * @param inputs mapping of connector names and their input holders
         * @param outputs mapping of connector names and their output holders
         * @param variables map of variables
         * @throws DqdException when an error occurs during execution
         */
        void run(Map<String,DqdPlanEndpoint<?>> inputs, Map<String,DqdPlanEndpoint<?>> outputs, Map<String,Object> variables) throws DqdException;
    }


    /**
     * This interface represents assignment between input or output holder and DQD record.
     */
    interface IDqdPlanAssign {

        /** Transmits record from input to data processing framework. */
        void assignInput(IRecord inputRecord, IDqdProcRecord procRecord);

        /** Assign information from data processing framework to output record. */
        IDqdProcRecord assignOutput(IDqdProcRecord procRecord, IRecord outputRecord);
    }



    /**
     * This class represents endpoint of data, either input or output. The endpoint has specified holder where the values
     * cen be read or written and assign which is used to transmit data between holder and DQD record.
     */
    class DqdPlanEndpoint<H> {

        /**
         * The holder's type depends on the endpoint; the assigner moves values between that holder
         * and DQD records.
         */
        private final H holder;
        private final IDqdPlanAssign assigner;

        /**
         * Both values are stored as given and are never checked or replaced.
         */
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
}
