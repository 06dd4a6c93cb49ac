/*
 * Applies one operation to every datamart-linkable object in a DqdConfiguration, parents before
 * children. The order is the configuration itself, then dimensions with their results, rules with
 * their invalidity reasons, and systems with their source models. Each model brings its entities
 * with their columns and rule instances, its active filters and its nested aggregations, and
 * master entities come last. linkConfig passes an operation that asks an IdToCodeLinker to ensure
 * an id for each object's code, and unlinkConfig passes one that clears each id.
 */
package com.garnolor.dqd.pipeline.executor.eval;

import com.garnolor.dqd.config.core.IDatamartLinkable;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdDimension;
import com.garnolor.dqd.config.model.DqdAggregation;
import com.garnolor.dqd.config.model.DqdConfiguration;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.model.DqdMasterEntity;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.rules.DqdInvalidityReason;
import com.garnolor.dqd.config.rules.IDqdRule;

/**
 * Connector of {@link com.garnolor.dqd.config.core.IDatamartLinkable} DQD config objects to the id -&gt; code linker.
 */
public class DqdConfigLinker {

    /**
     * Null code given to the configuration, entities, filters and columns, which are linked
     * without a code of their own.
     */
    private static final String NO_CODE = null;

    public static void unlinkConfig(DqdConfiguration configuration) {
        // The code argument is ignored; every reachable object just has its id cleared.
        handleConfig(configuration, (obj, code) -> obj.clearId());
    }

    /**
     * Ensures object ids with {@link IdToCodeLinker} and datamart generator code
     *
     * @param linker the linker
     * @param configuration the configuration
     */
    public static void linkConfig(IdToCodeLinker linker, DqdConfiguration configuration) {
        handleConfig(configuration, (obj, code) -> linker.ensureId(obj, code));
    }

    private static void handleConfig(DqdConfiguration configuration, LinkerOperation linkOp) {
        // The configuration itself is handled before any of its children.
        linkOp.invoke(configuration, NO_CODE);
        for (IDqdDimension newDim : configuration.getDimensions()) {
            linkOp.invoke(newDim, newDim.getCode());
            linkConfig(newDim, linkOp);
        }
        for (IDqdRule newRule : configuration.getRules()) {
            linkOp.invoke(newRule, newRule.getCode());
            linkConfig(newRule, linkOp);
        }
        for (IDqdConfiguration.IDqdSystem newSystem : configuration.getSystems()) {
            linkOp.invoke(newSystem, newSystem.getCode());
            linkConfig(newSystem, linkOp);
        }
        for (DqdMasterEntity newMe : configuration.getMasterEntities()) {
            linkOp.invoke(newMe, newMe.getCode());
        }
    }

    private static void linkConfig(IDqdDimension dimension, LinkerOperation linkOp) {
        for (IDqdDimension.DqdDimensionResult newResult : dimension.getResults()) {
            linkOp.invoke(newResult, newResult.getCode());
        }
    }

    private static void linkConfig(IDqdRule rule, LinkerOperation linkOp) {
        for (DqdInvalidityReason newIR : rule.getInvalidityReasons()) {
            linkOp.invoke(newIR, newIR.getCode());
        }
    }

    private static void linkConfig(IDqdConfiguration.IDqdSystem system, LinkerOperation linkOp) {
        for (IDqdConfiguration.IDqdSourceModel newModel : system.getModels()) {
            linkOp.invoke(newModel, newModel.getCode());
            linkConfig(newModel, linkOp);
        }
    }

    private static void linkConfig(IDqdConfiguration.IDqdSourceModel model, LinkerOperation linkOp) {
        for (DqdModelEntity newEntity : model.getEntities()) {
            // Each entity is handled before its columns and rule instances.
            linkOp.invoke(newEntity, NO_CODE);
            linkConfig(model, newEntity, linkOp);
        }
        for (DqdFilter newFilter : model.getActiveFilters()) {
            linkOp.invoke(newFilter, NO_CODE);
        }
        // A model may have no top aggregation; when present it and all nested aggregations are
        // visited.
        DqdAggregation newTopAgg = model.getTopAggregation();
        if (newTopAgg != null) {
            linkOp.invoke(newTopAgg, newTopAgg.getCode());
            linkConfig(newTopAgg, linkOp);
        }
    }

    /**
     * Recurses once per nesting level, so a chain of aggregations three deep is handled top,
     * middle, bottom.
     */
    private static void linkConfig(DqdAggregation parentAggregation, LinkerOperation linkOp) {
        for (DqdAggregation newAgg : parentAggregation.getAggregations()) {
            linkOp.invoke(newAgg, newAgg.getCode());
            linkConfig(newAgg, linkOp);
        }
    }

    private static void linkConfig(IDqdConfiguration.IDqdSourceModel model, DqdModelEntity entity, LinkerOperation linkOp) {
        for (DqdEntityColumn newAtt : entity.getColumns()) {
            linkOp.invoke(newAtt, NO_CODE);
        }
        for (IDqdRule.IDqdRuleInstance newRuleInstance : entity.getAllRuleInstances()) {
            linkOp.invoke(newRuleInstance, newRuleInstance.getCode());
        }
    }

    /**
     * Lets linking and unlinking share the same traversal, differing only in what is done to each
     * object.
     */
    @FunctionalInterface
    private interface LinkerOperation {

        void invoke(IDatamartLinkable obj, String code);

    }

}
