/*
 * Computes the differences between two dqd configurations in two independent ways and collects
 * them in a DqdConfigDifference through the nested builder. compareDrillThrough matches source
 * models by full code across all systems. It reports added and removed models, and it reports a
 * model as updated when its central entity tree differs. compareFilterConfig first matches systems
 * by id and then models by id. It reports added or removed models, and for each matched model it
 * reports active filters whose ids the old model lacks. printDifference logs each collected
 * difference through its toString.
 */
package com.garnolor.dqd.internal.engine.config;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.core.IDqdConfiguration.IDqdSourceModel;
import com.garnolor.dqd.config.core.IDqdConfiguration.IDqdSystem;
import com.garnolor.dqd.config.model.DqdEntityColumn;
import com.garnolor.dqd.config.model.DqdFilter;
import com.garnolor.dqd.config.model.DqdModelEntity;
import com.garnolor.dqd.config.model.DqdRelationship;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference.DqdConfigChangeType;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference.DqdConfigDtDiff;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference.DqdConfigFilterDiff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Util class for Dqd configuration difference methods
 *
 */
public class DqdConfigDiffUtil {

    /**
     * Prints out all dqd configuration differences.
     * @param diffHolder diff comparator
     * @param logger log for output diff
     */
    public static <T> void printDifference(DqdConfigDifference<T> diffHolder, ILogger logger) {
        // Output depends on each difference's toString; for drill-through differences that is the
        // model code followed by the change type.
        for (T diff : diffHolder.getDifferences()) {
            logger.info(diff.toString());
        }
    }

    /**
     * Compares 2 dqd configurations and returns difference object
     *
     * @param oldCfg old configuration
     * @param newCfg new configuration
     * @return difference between configurations
     */
    public static DqdConfigDifference<DqdConfigDtDiff> compareDrillThrough(
        IDqdConfiguration oldCfg, IDqdConfiguration newCfg) {
        DqdConfigDifferenceBuilder<DqdConfigDtDiff> differenceBuilder =
            new DqdConfigDifferenceBuilder<DqdConfigDtDiff>();

        // Indexes every old model by full code, across all systems; a later model with the same
        // full code replaces an earlier one.
        Map<String, IDqdSourceModel> oldModels = new HashMap<>();
        for (IDqdSystem oldSystem : oldCfg.getSystems()) {
            for (IDqdSourceModel oldModel : oldSystem.getModels()) {
                oldModels.put(oldModel.getFullCode(), oldModel);
            }
        }

        // Pairs each old model with the new model of the same full code; these pairs are compared
        // only after the add/remove pass.
        Map<IDqdSourceModel, IDqdSourceModel> sameModels = new HashMap<>();
        for (IDqdSystem newSystem : newCfg.getSystems()) {
            for (IDqdSourceModel newModel : newSystem.getModels()) {
                final IDqdSourceModel oldModel = oldModels.get(newModel.getFullCode());
                if (oldModel == null) {
                    differenceBuilder.addDifference(new DqdConfigDtDiff(newModel,
                        DqdConfigChangeType.ADD));
                } else {
                    sameModels.put(oldModel, newModel);
                    // Removing the matched entry leaves only old models absent from the new
                    // configuration for the REMOVE loop; a second new model with the same full
                    // code finds no entry and is reported as ADD.
                    oldModels.remove(oldModel.getFullCode());
                }
            }
        }

        // Example: old models {A, B} and new models {B, C} give C as ADD, A as REMOVE, and B as
        // the only pair compared below.
        for (IDqdSourceModel oldModel : oldModels.values()) {
            differenceBuilder.addDifference(new DqdConfigDtDiff(oldModel, DqdConfigChangeType.REMOVE));
        }

        for (Entry<IDqdSourceModel, IDqdSourceModel> modelsEntry : sameModels.entrySet()) {
            IDqdSourceModel oldModel = modelsEntry.getKey();
            IDqdSourceModel newModel = modelsEntry.getValue();
            // An UPDATE carries the new model, not the old one.
            if (!compareDtEntity(oldModel.getCentralEntity(), newModel.getCentralEntity())) {
                differenceBuilder.addDifference(new DqdConfigDtDiff(newModel,
                    DqdConfigChangeType.UPDATE));
            }
        }
        // ADDs come in new-configuration order; REMOVEs and UPDATEs follow in HashMap iteration
        // order.
        return differenceBuilder.getDifference();
    }

    /**
     * Returns true only when the names match, the columns match one by one by position in type and
     * name, and the relationships match by position with recursively equal child entities. Because
     * the comparison is positional, the same columns in a different order count as a change.
     * Recursion goes as deep as the relationship tree.
     */
    private static boolean compareDtEntity(DqdModelEntity oldEntity, DqdModelEntity newEntity) {
        if (!oldEntity.getName().equals(newEntity.getName())) {
            return false;
        }
        List<DqdEntityColumn> oldColumns = oldEntity.getColumns();
        List<DqdEntityColumn> newColumns = newEntity.getColumns();
        // Checking sizes first keeps get(i) in bounds for both lists in the loop below.
        if (oldColumns.size() != newColumns.size()) {
            return false;
        } else {
            for (int i = 0; i < oldColumns.size(); i++) {
                DqdEntityColumn oldCol = oldColumns.get(i);
                DqdEntityColumn newCol = newColumns.get(i);
                if (!oldCol.getType().equals(newCol.getType())) {
                    return false;
                }
                if (!oldCol.getName().equals(newCol.getName())) {
                    return false;
                }
            }
        }

        List<DqdRelationship> oldRels = oldEntity.getRelationships();
        List<DqdRelationship> newRels = newEntity.getRelationships();
        if (oldRels.size() != newRels.size()) {
            return false;
        }
        // The sizes are already known to be equal here, so indexing newRels by i stays in range.
        for (int i = 0; i < oldRels.size(); i++) {
            final DqdRelationship oldRel = oldRels.get(i);
            final DqdRelationship newRel = newRels.get(i);
            if (!compareDtEntity(oldRel.getChildEntity(), newRel.getChildEntity())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares 2 configurations and returns its difference.
     *
     * @param oldConfig old configuration
     * @param newConfig new configuration
     * @return difference between configurations
     */
    public static DqdConfigDifference<DqdConfigFilterDiff> compareFilterConfig(IDqdConfiguration oldConfig,
        IDqdConfiguration newConfig) {
        final DqdConfigDifferenceBuilder<DqdConfigFilterDiff> diffBuilder = new DqdConfigDifferenceBuilder<DqdConfigFilterDiff>();
        // This is a fresh map, so removing matched systems from it leaves the configuration
        // untouched.
        final Map<Long, IDqdSystem> oldSystems = getSystemMapFromConfig(oldConfig);
        
        for (IDqdSystem system : newConfig.getSystems()) {
            // A matched system is compared model by model and then dropped, so the systems left
            // afterwards exist only in the old configuration.
            if (oldSystems.containsKey(system.getId())) {
                compareFilterInSystem(oldSystems.get(system.getId()), system, diffBuilder);
                oldSystems.remove(system.getId());
            } else {
                // A new system produces one ADD per model rather than a system-level entry, so a
                // new system without models produces nothing.
                for (IDqdSourceModel missingModel : system.getModels()) {
                    diffBuilder.addDifference(new DqdConfigFilterDiff(DqdConfigChangeType.ADD, missingModel, null));
                }
            }
        }
        
        // The constructor takes the new model before the old one, so REMOVE entries put the old
        // model in the second slot and null in the first.
        for (IDqdSystem redundantSystem : oldSystems.values()) {
            for (IDqdSourceModel model : redundantSystem.getModels()) {
                diffBuilder.addDifference(new DqdConfigFilterDiff(DqdConfigChangeType.REMOVE, null, model));
            }
        }
        
        return diffBuilder.getDifference();
    }

    private static void compareFilterInSystem(IDqdSystem oldSystem, IDqdSystem newSystem,
        DqdConfigDifferenceBuilder<DqdConfigFilterDiff> diffBuilder) {
        // Applies the same match-then-remove pattern as for systems, keyed by model id within one
        // system.
        final Map<Long, IDqdSourceModel> oldModels = getModelMapFromSystem(oldSystem);
        for (IDqdSourceModel model : newSystem.getModels()) {
            if (oldModels.containsKey(model.getId())) {
                compareFiltersInModel(oldModels.get(model.getId()), model, diffBuilder);
                oldModels.remove(model.getId());
            } else {
                diffBuilder.addDifference(new DqdConfigFilterDiff(DqdConfigChangeType.ADD, model, null));
            }
        }
        for (IDqdSourceModel redundantModel : oldModels.values()) {
            diffBuilder.addDifference(new DqdConfigFilterDiff(DqdConfigChangeType.REMOVE, null, redundantModel));
        }
    }

    /**
     * Only filters active in the new model whose id is absent from the old model's active filters
     * are reported. The UPDATE is created lazily at the first such filter, so a model without new
     * filters adds nothing. Example: old ids {1, 2} and new ids {2, 3} give one UPDATE listing
     * filter 3.
     */
    private static void compareFiltersInModel(IDqdSourceModel oldModel, IDqdSourceModel newModel,
        DqdConfigDifferenceBuilder<DqdConfigFilterDiff> diffBuilder) {
        Map<Long, DqdFilter> oldFilters = getFiltersMapFromModel(oldModel);
        DqdConfigFilterDiff diff = null;
        for (DqdFilter filter : newModel.getActiveFilters()) {
            if (!oldFilters.containsKey(filter.getFilterId())) {
                if (diff == null) {
                    diff = new DqdConfigFilterDiff(DqdConfigChangeType.UPDATE, newModel, oldModel);
                }
                diff.addFilter(filter);
            }
        }
        if (diff != null) {
            diffBuilder.addDifference(diff);
        }
    }
    
    private static Map<Long, DqdFilter> getFiltersMapFromModel(IDqdSourceModel model) {
        final Map<Long, DqdFilter> filterMap = new HashMap<Long, DqdFilter>();
        for (DqdFilter filter : model.getActiveFilters()) {
            // When two filters share an id, the later one wins; only key presence is used by the
            // caller.
            filterMap.put(filter.getFilterId(), filter);
        }
        return filterMap;
    }
    
    private static Map<Long, IDqdSourceModel> getModelMapFromSystem(IDqdSystem system) {
        final Map<Long, IDqdSourceModel> modelMap = new HashMap<Long, IDqdSourceModel>();
        for (IDqdSourceModel model : system.getModels()) {
            modelMap.put(model.getId(), model);
        }
        return modelMap;
    }
    
    private static Map<Long, IDqdSystem> getSystemMapFromConfig(IDqdConfiguration config) {
        final Map<Long, IDqdSystem> systemMap = new HashMap<Long, IDqdSystem>();
        for (IDqdSystem system : config.getSystems()) {
            systemMap.put(system.getId(), system);
        }
        return systemMap;
    }
    
    /**
     * Accumulates differences in insertion order. getDifference passes the list to
     * DqdConfigDifference, whose constructor copies it, so later additions do not change a result
     * that was already returned.
     */
    public static class DqdConfigDifferenceBuilder<T> {
        private List<T> differences;
        
        public DqdConfigDifferenceBuilder() {
            differences = new ArrayList<T>();
        }
        
        public void addDifference(T diff) {
            differences.add(diff);
        }
        
        public DqdConfigDifference<T> getDifference() {
            return new DqdConfigDifference<T>(differences);
        }
    }

}
