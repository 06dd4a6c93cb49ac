/*
 * Obtains the effective date by running a user plan that outputs it. Creating the provider
 * validates the plan only when the context supports processing: the file must exist, and its model
 * must contain at most one InputStep and exactly one OutputStep. Each getEffectiveDate call builds
 * and runs a new executor, optionally feeding the source system code as the single input record.
 * It reads the date from the effective_date column of the single output record and disposes the
 * executor in every case.
 */
package com.garnolor.dqd.engine.sources.date;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.dqc.tasks.common.usersteps.io.InputStep;
import com.garnolor.dqc.tasks.common.usersteps.io.OutputStep;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactoryProvider;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.sources.date.PlanDateProviderBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.internal.engine.process.DqdPlanExecutor;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * User defined plan which returns effective date.
 *
 */
public class PlanDateProviderFactoryProvider implements IDqdRuntimeFactoryProvider<PlanDateProviderBean> {
    /**
     * Column names the plan must use: effective_date on its output record, and source_system on
     * its input record when it has an input.
     */
    private static final String COLUMN_DATE_NAME = "effective_date";
    private static final String COLUMN_SYSTEM = "source_system";

    @Override
    public Class<PlanDateProviderBean> supports() {
        return PlanDateProviderBean.class;
    }

    @Override
    public IDqdRuntimeFactory createFactory(PlanDateProviderBean bean) {
        return new PlanDateProviderFactory(bean);
    }

    private static class PlanDateProviderFactory implements IDqdEffectiveDateProviderFactory {
        private PlanDateProviderBean planDateProvider;

        private PlanDateProviderFactory(PlanDateProviderBean planDateProvider) {
            this.planDateProvider = planDateProvider;
        }

        @Override
        public IDqdEffectiveDateProvider create(IDqdContext context) throws DqdConfigException {
            String planFileName = planDateProvider.getPlanFileName();
            // Without processing support the plan is neither checked nor loaded here. The provider
            // is still returned, and the plan is loaded only when a date is requested.
            if (context.supportProcessing()) {
                context.assertFileExists(planFileName, MessageFormat.format("Plan {0} used as processing date provider does not exist.", planFileName));
                File planFile = context.resolveFile(planFileName);
                IModel m = DqdPlanExecutor.buildModel(planFile, context, null);
                List<InputStep> inputs = DqdPlanExecutor.locateStepsByClass(m, InputStep.class);
                List<OutputStep> outputs = DqdPlanExecutor.locateStepsByClass(m, OutputStep.class);
                context.assertTrue(inputs.size() < 2, "Plan {0} must have at most one input.", planFileName);
                context.assertTrue(outputs.size() == 1, "Plan {0} must have exactly one output.", planFileName);
            }
            return new PlanDateProviderImpl(planFileName, context);
        }

        private class PlanDateProviderImpl implements IDqdEffectiveDateProvider {
            private final IDqdContext context;
            private final String planFileName;

            public PlanDateProviderImpl(String planFileName, IDqdContext context) {
                this.planFileName = planFileName;
                this.context = context;
            }

            /**
             * Step failures reported as ProcessingException are wrapped in DqdException. Checks on
             * the result throw DqdProcessingException carrying the offending count or value.
             */
            @Override
            public Date getEffectiveDate(IDqdConfiguration.IDqdSystem system, Map<String, Object> parameters) throws DqdException {
                int parallelism = 1;
                DqdPlanExecutor planExecutor = new DqdPlanExecutor(planFileName, context, parallelism);
                try {
                    Map<String, IRecordCacheInputStep> inputs = planExecutor.getInputs();
                    // A plan without inputs simply runs. With an input, a single record carrying
                    // only source_system, set to the system code, is written to the first input
                    // before the run.
                    if (inputs.size() > 0) {
                        try {
                            IRecordCacheInputStep input = inputs.values().iterator().next();
                            StepDataRecord sdr = new StepDataRecord();
                            sdr.setValue(COLUMN_SYSTEM, system.getCode());
                            input.addDataRecord(sdr);
                        } catch (ProcessingException e) {
                            throw new DqdException("Failed to write input record", e);
                        }
                    }
                    planExecutor.run(parameters);

                    Map<String, IRecordCacheOutputStep> outputs = planExecutor.getOutputs();
                    // Takes the first output, which create requires to be the only one when
                    // processing is supported.
                    IRecordCacheOutputStep output = outputs.values().iterator().next();
                    // Anything other than exactly one record fails here: both zero and two records
                    // are rejected, and the received count is reported.
                    if (output.getRecordCount() != 1L) {
                        throw new DqdProcessingException("Received {0} records while reading processing date instead of exactly one", new Object[]{output.getRecordCount()});
                    }

                    try {
                        StepDataRecord sdr = output.getDataRecord();
                        Map<String, Object> dataMap = sdr.asMap();
                        // The value must be present and already a Date. A String holding a
                        // formatted date is rejected rather than parsed.
                        Object processingDate = dataMap.get(COLUMN_DATE_NAME);
                        if (processingDate == null) {
                            throw new DqdProcessingException("Read processing date record does not have column {0}",
                                    new Object[]{COLUMN_DATE_NAME});
                        }

                        if (!(processingDate instanceof Date)) {
                            throw new DqdProcessingException("Read processing date is not date ''{0}''", new Object[]{processingDate});
                        }

                        return (Date) processingDate;
                    } catch (ProcessingException e) {
                        throw new DqdException("Failed to read processing date", e);
                    }
                } finally {
                    // Dispose runs in finally, so the executor is released after a successful
                    // read, a failed check or a plan error alike.
                    planExecutor.dispose();
                }
            }

            @Override
            public DqdEffectiveDataProviderInput expectedInputParamater() {
                return null;
            }
        }
    }
}
