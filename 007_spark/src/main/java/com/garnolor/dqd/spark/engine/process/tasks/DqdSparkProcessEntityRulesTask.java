/*
 * Evaluates all rule instances of one entity against the entity's RDD in configured order.
 * Consecutive record rules are batched into one mapPartitions pass, while each flow rule runs on
 * the holder itself. When checking is enabled and a flow rule is present, the record counts before
 * and after are compared, and a mismatch fails the task.
 */
package com.garnolor.dqd.spark.engine.process.tasks;

import com.garnolor.dqc.commons.util.parse.ParseUtils;
import com.garnolor.dqd.commons.IDqdHolderProvider;
import com.garnolor.dqd.commons.IDqdProcessing;
import com.garnolor.dqd.commons.IDqdProcessingReporter;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.process.DqdProcRecordFormat;
import com.garnolor.dqd.commons.process.DqdProcServices;
import com.garnolor.dqd.commons.tasks.IDqdProcessingTask;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.eval.factory.DqdEvalRuntimeFactory;
import com.garnolor.dqd.eval.rules.IDqdFlowRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRecordRuleRuntime;
import com.garnolor.dqd.eval.rules.IDqdRuleRuntimeBase;
import com.garnolor.dqd.eval.rules.factory.IDqdRuleRuntimeFactory;
import com.garnolor.dqd.spark.engine.process.DqdRddHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 
 * The proc task which evaluates all rules defined on the entity.
 *
 */
public class DqdSparkProcessEntityRulesTask implements IDqdProcessingTask<IDqdProcessing> {
	
	/**
	 * Read once from the dqCheckRecordCount system property, defaulting to true, and shared by all
	 * instances.
	 */
	private static final boolean CHECK_COUNT = ParseUtils.parseBoolean(System.getProperty("dqCheckRecordCount"), true);

    private final DqdModelEntity entity;

    /**
     * One runtime per rule instance, in the order returned by getAllRuleInstances; run keeps to
     * this order.
     */
    private final IDqdRuleRuntimeBase[] runtimes;

    public DqdSparkProcessEntityRulesTask(DqdProcServices services, DqdModelEntity entity, DqdEvalRuntimeFactory dqdEvalRuntimeFactory, DqdProcRecordFormat format) throws DqdConfigException {
        this.entity = entity;

        List<IDqdRule.IDqdRuleInstance> instances = entity.getAllRuleInstances();

        this.runtimes = new IDqdRuleRuntimeBase[instances.size()];

        for (int i = 0; i < runtimes.length; i++) {
            IDqdRuleRuntimeFactory fact = dqdEvalRuntimeFactory.retrieveAdaptedFactory(instances.get(i));
            runtimes[i] = fact.createRuntime(services, format);
        }

    }

    public String getName() {
        return "ProcessRules(" + this.entity.getName() + ")";
    }

    @Override
    public void run(IDqdProcessing processing, IDqdHolderProvider holderProvider, IDqdProcessingReporter progressReporter) throws DqdException {
        DqdRddHolder holder = (DqdRddHolder) holderProvider.getHolder(this.entity);
        
		// Counting happens only when checking is enabled and at least one flow rule exists;
		// otherwise inputCount stays 0 and no check runs.
		boolean needCheck = false;
		if (CHECK_COUNT)
			for (IDqdRuleRuntimeBase runtime : runtimes)
				if (runtime instanceof IDqdFlowRuleRuntime) {
					needCheck = true;
					break;
				}

		long inputCount = needCheck ? holder.getRecordCount() : 0;
		
        Collection<IDqdRecordRuleRuntime> chain = new ArrayList<>();

        // Example: runtimes [R1, R2, F, R3] give one mapPartitions for R1 and R2, then F runs,
        // then one mapPartitions for R3, so rule order is preserved.
        for (IDqdRuleRuntimeBase runtime : runtimes) {
            if (runtime instanceof IDqdRecordRuleRuntime) {
                chain.add((IDqdRecordRuleRuntime) runtime);
            } else if (runtime instanceof IDqdFlowRuleRuntime) {
                // Pending record rules must be applied before the flow rule reads the holder, or
                // they would act on the flow rule's output instead of its input.
                addRecRuleChain(holder, chain);

                IDqdFlowRuleRuntime r = (IDqdFlowRuleRuntime) runtime;

                r.initiate();
                r.run(holder, holder);
            }
        }

        // Applies any record rules that come after the last flow rule, or all of them if there was
        // none.
        addRecRuleChain(holder, chain);
        
		if (needCheck) {
			long outputCount = holder.getRecordCount();
			if (inputCount != outputCount)
				throw new IllegalStateException("rule(s) input/output inconsistency, read " + inputCount + ", written " + outputCount);
		}
    }

    private static void addRecRuleChain(DqdRddHolder holder, Collection<IDqdRecordRuleRuntime> chain) {
        if (!chain.isEmpty()) {
            // toArray copies the chain, so clearing it afterwards does not change the function
            // already built.
            holder.setRdd(holder.getRdd().mapPartitions(new DqdRecordRuleFunction(chain.toArray(new IDqdRecordRuleRuntime[chain.size()]))));

            chain.clear();
        }
    }

}
