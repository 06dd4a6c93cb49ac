/*
 * Supplies the engine with per-rule results counters, counter factories and result convertors for
 * a generic dimension configuration. createFactory wraps the dimension bean in a factory, and
 * every object that factory builds is derived only from the dimension's list of results; the rule
 * instance passed to its methods is not used. Each counter owns a counts array sized to that list.
 * The counter factory keeps the same list and creates fresh counters on demand.
 */
package com.garnolor.dqd.internal.engine.dimensions;

import com.garnolor.dqd.commons.IDqdRuleResultConvertor;
import com.garnolor.dqd.commons.dimensions.GenericDimensionResultConvertor;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactoryProvider;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.dimensions.DqdGenericDimension;
import com.garnolor.dqd.config.rules.IDqdRule;
import com.garnolor.dqd.core.IDqdRuleResultsCounter;
import com.garnolor.dqd.internal.factory.IDqdDimensionFactory;

import java.util.List;

/**
 * @see IDqdRuntimeFactoryProvider
 *
 */
public class DqdGenericDimensionFactoryProvider implements IDqdRuntimeFactoryProvider<DqdGenericDimension> {

    /**
     * Reports the configuration class this provider handles; createFactory accepts only beans of
     * that type.
     */
    @Override
    public Class<DqdGenericDimension> supports() {
        return DqdGenericDimension.class;
    }

    @Override
    public IDqdRuntimeFactory createFactory(DqdGenericDimension bean) {
        return new DqdResultCounterFactory(bean);
    }

    private static class DqdResultCounterFactory implements IDqdDimensionFactory {

        /**
         * Source of the result list behind every object this factory creates; getResults is read
         * on each call rather than once at construction.
         */
        private final DqdGenericDimension dimension;

        public DqdResultCounterFactory(DqdGenericDimension dimension) {
            this.dimension = dimension;
        }

        @Override
        public IDqdRuleResultsCounter createResultsCounter(IDqdRule.IDqdRuleInstance ruleInstance) {
            // Every rule gets a counter with one slot per configured result, whatever rule
            // instance is passed in.
            return new GenericDimensionResultsCounter(dimension.getResults());
        }

        @Override
        public IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory createResultsCounterFactory(IDqdRule.IDqdRuleInstance ruleInstance) {
            // Returns a factory so that further counters can be created later without the rule
            // instance; they all share one result list and so can be merged with addResults.
            return new GenericDimensionResultsCounterFactory(dimension.getResults());
        }

        @Override
        public IDqdRuleResultConvertor createResultConvertor(IDqdRule.IDqdRuleInstance ruleInstance) {
            return new GenericDimensionResultConvertor(dimension.getResults());
        }
    }

    private static class GenericDimensionResultsCounterFactory implements IDqdRuleResultsCounter.IDqdRuleResultsCounterFactory {

        /**
         * Shared by every counter this factory creates, while each counter keeps its own counts
         * array.
         */
        private final List<IDqdDimension.DqdDimensionResult> results;

        public GenericDimensionResultsCounterFactory(List<IDqdDimension.DqdDimensionResult> results) {
            this.results = results;
        }

        @Override
        public IDqdRuleResultsCounter createResultsCounter() {
            return new GenericDimensionResultsCounter(results);
        }

    }
}
