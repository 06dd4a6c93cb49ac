package com.garnolor.dqd.core;

import com.garnolor.dqc.commons.util.StringUtil;

/**
 * Common constants and configuration of datamarts.
 */
public interface IDqdDatamart {

    /**
     * Value used to specify that all values are valid.
     */
    static final String FILTER_ALL_VALUE = "#ALL#";

    /**
     * Array with all elements with value {@link IDqdDatamart#FILTER_ALL_VALUE}. Array must have length to allow
     * specify filter for either attributes or dimensions.
     */
    static final Object[] FILTER_ALL_ALL_VALUES = { FILTER_ALL_VALUE, FILTER_ALL_VALUE, FILTER_ALL_VALUE,
            FILTER_ALL_VALUE, FILTER_ALL_VALUE, FILTER_ALL_VALUE };

    /**
     * Holds datamart name and optional prefix specified to the datamart.
     */
    public static class DqdDatamartConfig {

        /**
         * Datamart name, stored as given without checks.
         */
        private final String datamart;
        /**
         * Optional prefix, which may be null or blank.
         */
        private final String datamartPrefix;

        /**
         * Constructs datamart config object for passed {@code datamart} name and {@code datamartPrefix}.
         * 
         * @param datamart datamart name
         * @param datamartPrefix datamart prefix
         */
        public DqdDatamartConfig(String datamart, String datamartPrefix) {
            this.datamart = datamart;
            this.datamartPrefix = datamartPrefix;
        }

        /**
         * Gets datamart name.
         * 
         * @return datamart name
         */
        public String getDatamart() {
            return datamart;
        }

        /**
         * Gets datamart Id prefix. Can be null.
         * 
         * @return datamart Id prefix or null
         */
        public String getDatamartPrefix() {
            return datamartPrefix;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(datamart);
            // A blank prefix is left out, so the result is e.g. "sales" or "sales; prefix=eu".
            if (StringUtil.trimToNull(datamartPrefix) != null) {
                sb.append("; prefix=").append(datamartPrefix);
            }

            return sb.toString();
        }

    }

}
