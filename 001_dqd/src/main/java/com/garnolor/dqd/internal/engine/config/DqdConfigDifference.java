package com.garnolor.dqd.internal.engine.config;

import com.garnolor.dqd.config.core.IDqdConfiguration.IDqdSourceModel;
import com.garnolor.dqd.config.model.DqdFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder of differences between two dqd configurations.
 *
 */
public class DqdConfigDifference<T> {
    
    /** Path terms */
    public final static String CONFIGURATION = "Configuration";
    /**
     * Text values for path segments. They are kept as they stand, because they may appear in
     * output.
     */
    public final static String DIMENSION = "Dimension";
    public final static String DIMENSION_RESULT = "Dimension result";
    public final static String RULE = "Rule";
    public final static String INVALIDITY_REASON = "Invalidity reason";
    public final static String SOURCE_SYSTEM = "Source system";
    public final static String SOURCE_MODEL = "Source model";
    public final static String MODEL_ENTITY = "Modle entity";
    public final static String FILTER = "Filter";
    public final static String ENTITY_COLUMN = "Entity column";
    public final static String RULE_INSTANCE = "Rule instance";
    public final static String AGGREGATION = "Aggregation";
    public final static String MASTER_ENTITY = "Master entity";

    /**
     * State of differences between two configurations
     */
    public enum DqdConfigChangeType { ADD, REMOVE, UPDATE }
    
    private final List<T> differences;
    
    public DqdConfigDifference(List<T> differences) {
        super();
        // The list is copied, so later changes to the passed list do not show up here.
        this.differences = new ArrayList<T>(differences);
    }

    /**
     * @return if the configurations are the same.
     */
    public boolean isSame() {
        // True exactly when no difference was recorded.
        return differences.size() < 1;
    }
    
    /**
     * @return list of differences between two configurations.
     */
    public List<T> getDifferences() {
        // Returns the held list itself. Changes made by the caller alter this holder.
        return differences;
    }
    
    /**
     * Simple difference holder
     *
     */
    public static class DqdConfigDiff {
        private final String path;
        private final String message;
        
        public DqdConfigDiff(String path, String message) {
            super();
            this.path = path;
            this.message = message;
        }

        /**
         * @return path of difference place
         */
        public String getPath() {
            return path;
        }

        /**
         * @return text about differences
         */
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Format is "path: message". A null path or message prints as "null".
            sb.append(path).append(": ").append(message);
            return sb.toString();
        }
    }
    
    /**
     * Drill-through configuration difference holder
     *
     */
    public static class DqdConfigDtDiff {
        
        private final IDqdSourceModel model;
        private final DqdConfigChangeType changeType;
        
        public DqdConfigDtDiff(IDqdSourceModel model, DqdConfigChangeType changeType) {
            super();
            this.model = model;
            this.changeType = changeType;
        }

        /**
         * @return source model of difference between drill-through configurations
         */
        public IDqdSourceModel getModel() {
            return model;
        }

        /**
         * @return type of change for drill-through configuration difference
         */
        public DqdConfigChangeType getChangeType() {
            return changeType;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Prints getCode, while matching uses getFullCode. Models from different systems with
            // the same code print alike.
            sb.append(model.getCode()).append(" ").append(changeType.name());
            return sb.toString();
        }
    }
    
    /**
     * Filter configuration difference holder
     *
     */
    public static class DqdConfigFilterDiff {
        
        /**
         * In DqdConfigDiffUtil, ADD has only newModel set and REMOVE has only oldModel set. UPDATE
         * has both and at least one filter in missingFilters.
         */
        private final DqdConfigChangeType changeType;
        private final IDqdSourceModel oldModel;
        private final IDqdSourceModel newModel;
        private final List<DqdFilter> missingFilters;

        /**
         * Argument order is new model before old model.
         */
        public DqdConfigFilterDiff(DqdConfigChangeType changeType, IDqdSourceModel newModel, IDqdSourceModel oldModel) {
            this.missingFilters = new ArrayList<DqdFilter>();
            this.changeType = changeType;
            this.newModel = newModel;
            this.oldModel = oldModel;
        }

        /**
         * @return type of change for the filter configuration difference
         */
        public DqdConfigChangeType getChangeType() {
            return changeType;
        }

        /**
         * @return not null if there is new model in the filter configuration difference
         */
        public IDqdSourceModel getNewModel() {
            return newModel;
        }

        /**
         * @return not null if there is old model in the filter configuration difference
         */
        public IDqdSourceModel getOldModel() {
            return oldModel;
        }

        /**
         * @return list of filters in filter configuration difference
         */
        public List<DqdFilter> getMissingFilters() {
            // Returns the live list. addFilter and callers share it.
            return missingFilters;
        }
        
        /**
         * Adds filter to filter configuration difference
         * @param filter in filter configuration difference
         */
        public void addFilter(DqdFilter filter) {
            missingFilters.add(filter);
        }
    }
}
