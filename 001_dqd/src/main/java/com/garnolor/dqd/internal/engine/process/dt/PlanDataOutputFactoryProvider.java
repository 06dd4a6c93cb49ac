/*
 * Supplies a data source for PlanDataOutputBean configurations that feeds processed DQD records
 * into a plan as its inputs. The factory's create checks that a plan file is named and exists,
 * builds a plan executor provider, and validates that the plan has no outputs and that its inputs
 * match model entities. At run time each plan input is paired with the DQD holder of the same id
 * and a TheAssigner that copies columns, rule results, aggregations and summary fields into plan
 * records by name. One TotalCounter shared by all inputs counts the records written, and the total
 * is reported once the run finishes.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqd.commons.IDqdHolder;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcRecord;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactoryProvider;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProvider;
import com.garnolor.dqd.commons.process.IDqdPlanExecutorProviderFactory;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.dt.PlanDataOutputBean;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdHolderProviderRtm;
import com.garnolor.dqd.core.IDqdRunContext;
import com.garnolor.dqd.internal.factory.IDqdHolderProviderRtmFactory;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is processor providing the output plan data source.
 */
public class PlanDataOutputFactoryProvider implements IDqdRuntimeFactoryProvider<PlanDataOutputBean> {
    /**
     * Plan columns with exactly these names receive record-level summaries (valid rules, invalid
     * rules, joined explanations, score) instead of a data column, rule or aggregation value.
     */
    private static final String VALID_RULES = "valid_rules";
    private static final String INVALID_RULES = "invalid_rules";
    private static final String INVALID_RULES_EXPLANATION = "invalid_rules_explanation";
    private static final String SCORE = "score";

    @Override
    public Class<PlanDataOutputBean> supports() {
        return PlanDataOutputBean.class;
    }

    @Override
    public IDqdRuntimeFactory createFactory(PlanDataOutputBean bean) {
        return new DqdPlanDataOutputFactory(bean);
    }

    /**
     * The factory for the {@link PlanDataOutputFactoryProvider}.
     */
    public static class DqdPlanDataOutputFactory implements IDqdHolderProviderRtmFactory {

        private PlanDataOutputBean planDataOutput;

        private DqdPlanDataOutputFactory(PlanDataOutputBean planDataOutput) {
            this.planDataOutput = planDataOutput;
        }

        @Override
        public IDqdHolderProviderRtm create(IDqdContext context, IDqdPlanExecutorProviderFactory factory, IDqdConfiguration.IDqdSourceModel config) throws DqdConfigException {
            String planFileName = planDataOutput.getPlanFileName();
            // A null plan file name fails configuration before any file or plan access is
            // attempted.
            if (planFileName == null) {
                throw new DqdConfigException(context.getCurrentConfigurationArtifact(), MessageFormat.format("Model {0} does not have any plan file specified.", config.getCode()));
            }
            context.assertFileExists(planFileName, MessageFormat.format("Plan {0} used as data source does not exist.", planFileName));
            File planFile = context.resolveFile(planFileName);
            IDqdPlanExecutorProvider planExecutorProvider = factory.createPlanExecutorProvider(planFileName, null);
            // Validation runs at configuration time, so a mismatched plan is rejected before any
            // run starts.
            validate(context, planExecutorProvider, config, planFile);
            return new PlanDataOutputRtm(planExecutorProvider);
        }

        private void validate(IDqdContext context, IDqdPlanExecutorProvider planExecutorProvider, IDqdConfiguration.IDqdSourceModel model, File planFile)
                        throws DqdConfigException {
            Map<String, IRecordFormat> inputs = planExecutorProvider.getInputFormats();
            Map<String, IRecordFormat> outputs = planExecutorProvider.getOutputFormats();
            // The plan may only consume records; any declared output is rejected, which fits
            // assignOutput never mapping plan records back.
            context.assertTrue(outputs.isEmpty(),
                            "The plan {0} is not expected to have any integrated outputs. There are {1} of them.",
                            planFile, outputs.size());
            // A missing entity is tolerated only in the one-to-one case of one plan input and one
            // model entity. With two inputs, or one input but three entities, every input name
            // must match an entity.
            boolean requireMatchingEntity = (inputs.size() != 1) || (model.getEntities().size() != 1);
            // check all inputs of the plan
            for (String inputEntity : inputs.keySet()) {
                validateInput(context, model, inputEntity, requireMatchingEntity, planFile);
            }
        }

        private void validateInput(IDqdContext context, IDqdConfiguration.IDqdSourceModel model, String inputEntity, boolean requireMatchingEntity, File planFile) throws DqdConfigException {
            DqdModelEntity modelEntity = model.getEntityByName(inputEntity);
            if (requireMatchingEntity) {
                context.assertNotNull(modelEntity, "Entity {0} expected in plan {1} does not exists!", inputEntity, planFile);
            } else if (modelEntity == null) {
                // In the one-to-one case a name mismatch only logs a warning, and the single input
                // is taken to map to the single entity.
                context.getLogger().warn(MessageFormat.format("There is no matching entity for input {0} in plan {1}. Assuming 1 to 1 match.",  inputEntity, planFile));
            }
        }


         /**
          * Keeps the provider built at configuration time; each call to run creates and disposes
          * its own executor.
          */
         private static class PlanDataOutputRtm implements IDqdHolderProviderRtm {

            private final IDqdPlanExecutorProvider planExecutorProvider;

            public PlanDataOutputRtm(IDqdPlanExecutorProvider planExecutorProvider) {
                this.planExecutorProvider = planExecutorProvider;
            }


            @Override
            public void run(IDqdRunContext runContext, IDqdHolderProvider holderProvider, Map<String, Object> parameters, IDqdProcessingReporter progressReporter) throws DqdException {
                IDqdPlanExecutorProvider.IDqdPlanExecutor planExecutor = null;
                try {
                    // Every plan input id must also be a holder id; a missing holder aborts the
                    // run before the executor is created.
                    Map<String, IDqdPlanExecutorProvider.DqdPlanEndpoint<?>> inputs = new HashMap<>();
                    // One counter is shared by every assigner, so the detail shows the total over
                    // all inputs: 70 records from one input and 30 from another give "100
                    // record(s)".
                    TotalCounter counter = new TotalCounter();
                    for (Map.Entry<String, IRecordFormat> me : planExecutorProvider.getInputFormats().entrySet()) {
                        String id = me.getKey();
                        IDqdHolder holder = holderProvider.getHolder(id);
                        if (holder == null) {
                            throw new IllegalStateException("There is no matching DQD holder for input " + id);
                        }
                        DqdProcRecordFormat format = holder.getFormat();
                        // Each assigner is built from that holder's format and the plan's input
                        // format, so column matching is resolved once here rather than per record.
                        inputs.put(id, new IDqdPlanExecutorProvider.DqdPlanEndpoint<>(holder, new TheAssigner(format, me.getValue(), counter)));
                    }
                    planExecutor = planExecutorProvider.createExecutor();
                    // Outputs are passed as an empty map, matching the validation that the plan
                    // declares none.
                    planExecutor.run(inputs, Collections.emptyMap(), parameters);
                    progressReporter.setDetail(MessageFormat.format("{0} record(s)", counter.cnt));
                } finally {
                   if (planExecutor != null) {
                       try {
                           planExecutor.dispose();
                       } catch (Exception e) {
                           progressReporter.warn("Cannot dispose plan executor", e);
                       }
                   }
                }
            }
        }

        /**
         * Copies values from a DQD record into a plan record through two parallel lists that share
         * indices: entry i of planBinding writes the value read by entry i of dqdBinding.
         */
        private static class TheAssigner implements IDqdPlanExecutorProvider.IDqdPlanAssign {

            private List<Binding> planBinding = new ArrayList<>();
            private List<IDqdBinding> dqdBinding = new ArrayList<>();
            private TotalCounter counter;

            private TheAssigner(DqdProcRecordFormat dqdFormat, IRecordFormat planFormat, TotalCounter counter) {
                this.counter = counter;
                createBindings(dqdFormat, planFormat);
            }

            /**
             * Only names present in the plan format are bound, in this order: data columns, rule
             * codes, aggregation codes, then the four summary columns. A plan column matching none
             * of these is left unset. If a rule code equals a data column name, both bindings
             * target that plan column and the rule value, written later, wins.
             */
            private final void createBindings(DqdProcRecordFormat dqdFormat, IRecordFormat planFormat) {
                for (String column : dqdFormat.getColumnNameList()) {
                    if (planFormat.getColumnByName(column) != null) {
                        planBinding.add(planFormat.createBinding(column, AccessMode.WRITE));
                        dqdBinding.add(new DqdColumnBinding(dqdFormat.createColumnBinding(column)));
                    }
                }
                for (IDqdRule.IDqdRuleInstance rule : dqdFormat.getRuleInstanceList()) {
                    String ruleCode = rule.getCode();
                    if (planFormat.getColumnByName(ruleCode) != null) {
                        // Rule results are not written raw; the rule's own convertor turns each
                        // result into its output form.
                        IDqdRuleResultConvertor convertor = dqdFormat.getResultConvertor(rule);
                        planBinding.add(planFormat.createBinding(ruleCode, AccessMode.WRITE));
                        dqdBinding.add(new DqdRuleBinding(convertor, dqdFormat.createRuleBinding(rule)));
                    }
                }
                for (DqdAggregation agg : dqdFormat.getAggregationList()) {
                    String aggCode = agg.getCode();
                    if (planFormat.getColumnByName(aggCode) != null) {
                        planBinding.add(planFormat.createBinding(aggCode, AccessMode.WRITE));
                        dqdBinding.add(new DqdAgrgBinding(dqdFormat.createAggregationBinding(agg)));
                    }
                }
                if (planFormat.getColumnByName(VALID_RULES) != null) {
                    planBinding.add(planFormat.createBinding(VALID_RULES, AccessMode.WRITE));
                    dqdBinding.add(new ValidRuleResultBinding());
                }
                if (planFormat.getColumnByName(INVALID_RULES) != null) {
                    planBinding.add(planFormat.createBinding(INVALID_RULES, AccessMode.WRITE));
                    dqdBinding.add(new InvalidRuleResultBinding());
                }
                if (planFormat.getColumnByName(INVALID_RULES_EXPLANATION) != null) {
                    planBinding.add(planFormat.createBinding(INVALID_RULES_EXPLANATION, AccessMode.WRITE));
                    dqdBinding.add(new ExplanationBinding());
                }
                if (planFormat.getColumnByName(SCORE) != null) {
                    planBinding.add(planFormat.createBinding(SCORE, AccessMode.WRITE));
                    dqdBinding.add(new ScoreBinding());
                }
            }

            @Override
            public void assignInput(IRecord planRecord, IDqdProcRecord dqdRecord) {
                // i walks dqdBinding in step with planBinding; both lists are appended only in
                // pairs, so their lengths always match.
                int i = 0;
                for (Binding planBind : planBinding) {
                    planBind.set(planRecord, dqdBinding.get(i++).getValue(dqdRecord));
                }
                // Counted once per record, however many columns were bound, even when none were.
                counter.cnt++;
            }

            /**
             * Gives the executor null for every record, as this source only writes into the plan.
             */
            @Override
            public IDqdProcRecord assignOutput(IDqdProcRecord dqdRecord, IRecord planRecord) {
                // no remapping possible...
                return null;
            }

        }

        /**
         * Reads one value from a DQD record; each implementation is paired with one plan write
         * binding.
         */
        private interface IDqdBinding {
            public Object getValue(IDqdProcRecord record);
        }


        private static class ValidRuleResultBinding implements IDqdBinding {

            @Override
            public Object getValue(IDqdProcRecord record) {
                return record.getValidRules();
            }
        }

        private static class InvalidRuleResultBinding implements IDqdBinding {

            @Override
            public Object getValue(IDqdProcRecord record) {
                return record.getInvalidRules();
            }
        }

        private static class ExplanationBinding implements IDqdBinding {

            @Override
            public Object getValue(IDqdProcRecord record) {
                // Null explanations become an empty string; otherwise they are joined with commas
                // and no spaces, so codes x and y give "x,y".
                if (record.getExplanations() == null) {
                    return "";
                }
                return String.join(",", record.getExplanations());
            }
        }

        private static class ScoreBinding implements IDqdBinding {

            @Override
            public Object getValue(IDqdProcRecord record) {
                return record.getScore();
            }
        }

        private static class DqdColumnBinding implements IDqdBinding {
            private DqdProcRecordFormat.ColumnBinding binding;

            public DqdColumnBinding(DqdProcRecordFormat.ColumnBinding binding) {
                this.binding = binding;
            }

            @Override
            public Object getValue(IDqdProcRecord record) {
                return binding.getValue(record);
            }
        }

        private static class DqdAgrgBinding implements IDqdBinding {
            private DqdProcRecordFormat.AggregationBinding binding;

            public DqdAgrgBinding(DqdProcRecordFormat.AggregationBinding binding) {
                this.binding = binding;
            }

            @Override
            public Object getValue(IDqdProcRecord record) {
                return binding.getAggResult(record);
            }
        }

        private static class DqdRuleBinding implements IDqdBinding {
            private DqdProcRecordFormat.RuleBinding binding;
            private IDqdRuleResultConvertor convertor;

            public DqdRuleBinding(IDqdRuleResultConvertor convertor, DqdProcRecordFormat.RuleBinding binding) {
                this.convertor = convertor;
                this.binding = binding;
            }

            @Override
            public Object getValue(IDqdProcRecord record) {
                // Writes the converted rule result, using the same convert call that
                // MainDimensionRuleResolver uses for explanation codes.
                return convertor.convert(binding.getRuleResult(record));
            }

        }

        /**
         * A mutable holder, so that the run method and every assigner increment and read the same
         * count; a long holds totals beyond int range.
         */
        private static class TotalCounter {
            private long cnt = 0L;
        }
    }
}
