/*
 * Runs a configured processing plan as a data-quality rule: the plan file named by the rule
 * instance is loaded into an executor provider, the mapped columns of each record are written into
 * the plan's input step, and the plan's output step is read back to set the rule result, score and
 * explanation on that same record. The provider builds a factory per rule instance, and the
 * factory builds the runtime from the services and the record format. The runtime hands all
 * per-record copying to one assigner that both plan endpoints share. The runtime's initiate must
 * run before run, and dispose releases the executor.
 */
package com.garnolor.dqd.eval.rules.factory;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IFormatBinding;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat.ColumnBinding;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.config.beans.DqdColumnBean;
import com.garnolor.dqd.config.rules.model.PlanRule;
import com.garnolor.dqd.config.rules.model.PlanRule.PlanRuleInstance;
import com.garnolor.dqd.eval.rules.DqdRuleRuntimeBase;
import com.garnolor.dqd.eval.rules.IDqdFlowRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;

public class PlanRuleInstanceFactoryProvider implements IDqdRuleRuntimeFactoryProvider<PlanRule.PlanRuleInstance> {

    /**
     * Column names read from the plan's output step; result is bound unconditionally, while score
     * is bound only after checking that the column exists.
     */
    private static final String COLUMN_RESULT = "result";
    private static final String COLUMN_SCORE = "score";

    @Override
    public Class<PlanRuleInstance> supports() {
        return PlanRule.PlanRuleInstance.class;
    }

    @Override
    public IDqdRuleRuntimeFactory createFactory(PlanRuleInstance bean) {
        return new PlanRuleRuntimeFactory(bean);
    }


    private static class PlanRuleRuntimeFactory extends DqdRuleFactoryBase<PlanRuleInstance> {
        private final PlanRuleInstance planRuleInst;

        public PlanRuleRuntimeFactory(PlanRuleInstance planRuleInst) {
            super(planRuleInst);
            this.planRuleInst = planRuleInst;
        }

        @Override
        public IDqdRuleRuntimeBase createRuntime(DqdProcServices services, DqdProcRecordFormat format) throws DqdConfigException {
            // assignInput pairs these bindings index by index with the plan bindings made from
            // getInput in the runtime constructor, so both must follow the same input column
            // order.
            DqdProcRecordFormat.ColumnBinding[] bindings = createBindings(format, planRuleInst.getMapping(), planRuleInst.getInput());
            IDqdPlanExecutorProviderFactory factory = services.getService(IDqdPlanExecutorProviderFactory.class);
            // A new executor provider is created for every runtime built by this factory; the
            // second argument is passed as null.
            IDqdPlanExecutorProvider planExecutorProvider = factory.createPlanExecutorProvider(planRuleInst.getPlanFileName(), null);
            return new PlanRuleRuntime(planRuleInst, format, bindings, planExecutorProvider);
        }


        private class PlanRuleRuntime extends DqdRuleRuntimeBase implements IDqdFlowRuleRuntime {
            private final IDqdPlanExecutorProvider planExecutorProvider;
            private final String inpStepId;
            private final String outStepId;
            private final TheAssigner assigner;
            /**
             * Stays null until initiate runs; run calls it without a check, so initiate must come
             * first, while dispose accepts the null.
             */
            private IDqdPlanExecutorProvider.IDqdPlanExecutor planExecutor;


            private PlanRuleRuntime(PlanRuleInstance ruleInstance, DqdProcRecordFormat format, ColumnBinding[] bindings, IDqdPlanExecutorProvider planExecutorProvider) {
                super(ruleInstance, format);
                this.planExecutorProvider = planExecutorProvider;
                DqdColumnBean[] input = ruleInstance.getInput();

                Binding[] planBinds = new Binding[input.length];

                // Only the first entry of the plan's input formats is used: with an empty map
                // next() throws NoSuchElementException, and with several inputs the chosen step
                // depends on the map's iteration order.
                Map.Entry<String, IRecordFormat> entry = planExecutorProvider.getInputFormats().entrySet().iterator().next();
                this.inpStepId = entry.getKey();
                IRecordFormat fmt = entry.getValue();
                for (int i=0; i<input.length; i++) {
                    // Each plan input column is looked up by the rule input column's name and
                    // opened for writing, so the plan and rule input columns must share names.
                    planBinds[i] = fmt.createBinding(input[i].getName(), AccessMode.WRITE);
                }


                // The output step is picked the same way, from the first entry of the output
                // formats.
                entry = planExecutorProvider.getOutputFormats().entrySet().iterator().next();
                this.outStepId = entry.getKey();
                fmt = entry.getValue();

                StringBinding resultBind = fmt.createStringBinding(COLUMN_RESULT, AccessMode.READ);
                IntBinding scoreBind = getScoreBinding(fmt);

                // resultConvertor and ruleBinding are not declared in this class; they come from
                // the base runtime, and the assigner keeps its own references to them.
                this.assigner = new TheAssigner(bindings, planBinds, resultBind, this.resultConvertor, scoreBind, ruleBinding, ruleInstance.getName());
            }

            private IntBinding getScoreBinding(IRecordFormat format) {
                IntBinding scoreBind;
                // When the output has no score column, the shared ZERO_SCORE_BINDING is used
                // instead, so an invalid result then adds 0.
                if (format.getColumnByName(COLUMN_SCORE) != null) {
                    scoreBind = format.createIntBinding(COLUMN_SCORE, AccessMode.READ);
                } else {
                    scoreBind = ZERO_SCORE_BINDING;
                }
                return scoreBind;
            }

            @Override
            public void initiate() throws DqdException {
                planExecutor = planExecutorProvider.createExecutor();
            }

            @Override
            public void run(IDqdHolder input, IDqdHolder output) throws DqdException {
                // Both single-entry maps are keyed by the step ids picked in the constructor, and
                // both endpoints share one assigner, which fills plan records from the input
                // holder and writes results back to records for the output holder; the third
                // argument is null.
                planExecutor.run(
                        Collections.singletonMap(inpStepId, new IDqdPlanExecutorProvider.DqdPlanEndpoint(input, assigner)),
                        Collections.singletonMap(outStepId, new IDqdPlanExecutorProvider.DqdPlanEndpoint(output, assigner)),
                        null
                );
            }

            @Override
            public void dispose() throws Exception {
                if (planExecutor != null) {
                    planExecutor.dispose();
                }
            }
        }


        /**
         * All fields are final and set once, so one instance carries no per-record state between
         * calls.
         */
        private static class TheAssigner implements IDqdPlanExecutorProvider.IDqdPlanAssign {
            private final DqdProcRecordFormat.ColumnBinding[] bindings;
            private final Binding[] planBinds;
            private final StringBinding resultBind;
            private final IDqdRuleResultConvertor resultConvertor;
            private final IntBinding scoreBind;
            private final DqdProcRecordFormat.RuleBinding ruleBinding;
            private final String ruleInstanceName;

            private TheAssigner(DqdProcRecordFormat.ColumnBinding[] bindings, Binding[] planBinds, StringBinding resultBind, IDqdRuleResultConvertor resultConvertor, IntBinding scoreBinding, DqdProcRecordFormat.RuleBinding ruleBinding, String ruleInstanceName) {
                this.bindings = bindings;
                this.planBinds = planBinds;
                this.resultBind = resultBind;
                this.resultConvertor = resultConvertor;
                this.scoreBind = scoreBinding;
                this.ruleBinding = ruleBinding;
                this.ruleInstanceName = ruleInstanceName;
            }

            @Override
            public void assignInput(IRecord planRecord, IDqdProcRecord dqdRecord) {
                for (int i=0; i<bindings.length; i++) {
                    // Copies the value of binding i from the processing record into the plan field
                    // at the same index i.
                    planBinds[i].set(planRecord, bindings[i].getValue(dqdRecord));
                }
            }

            @Override
            public IDqdProcRecord assignOutput(IDqdProcRecord dqdRecord, IRecord planRecord) {
                // A null processing record is rejected with IllegalStateException instead of being
                // skipped.
                if (dqdRecord == null) {
                    throw new IllegalStateException("Got unexpected record from component. Incorrect usage: the flow was altered. Please fix your component.");
                }

                // The explanations list is created if absent, before any explanation can be added
                // in assignResult.
                if (dqdRecord.getExplanations() == null) {
                    dqdRecord.setExplanations(new LinkedList<>());
                }
                // A null score from the plan counts as 0; for example, an empty score cell gives
                // score 0.
                int score = Optional.ofNullable(scoreBind.getInteger(planRecord)).orElse(0);
                String result = resultBind.getString(planRecord);
                assignResult(dqdRecord, result, score);
                return dqdRecord;
            }

            private void addExplanation(IDqdProcRecord rec, String explanation) {
                // Prefixes the text with the rule instance name, so for rule R1 the stored
                // explanation is R1: followed by the text.
                rec.addExplanation(ruleInstanceName + ":" + explanation);
            }


            protected void assignResult(IDqdProcRecord record, String result, int score) {
                // The text result is turned into an int code. Only a code the convertor marks
                // invalid adds an explanation, which is the code converted back to text, and adds
                // the plan score. The code is stored as the rule result in every case.
                int res = resultConvertor.convert(result);
                if (resultConvertor.isInvalid(res)) {
                    addExplanation(record, resultConvertor.convert(res));
                    record.addScore(score);
                }
                ruleBinding.setRuleResult(record, res);
            }
        }
    }

    // Read-only binding that always yields 0, used when the plan output has no score column
    private static class ZeroBinding implements IFormatBinding {
        @Override
        public Object get(IRecord record) {
            // Returns a boxed Integer 0 for every record.
            return 0;
        }

        @Override
        public void set(IRecord record, Object value) {
            //nothing
        }
    }


    /**
     * One instance is shared by every plan runtime whose output has no score column.
     */
    public static final IntBinding ZERO_SCORE_BINDING = new IntBinding(new ZeroBinding(), AccessMode.READ);
}
