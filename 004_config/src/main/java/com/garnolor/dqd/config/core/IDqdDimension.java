/*
 * Read-side view of a dimension with its results. Each DqdDimensionResult is built from a result
 * bean and also carries a datamart id that can be assigned once and cleared.
 */
package com.garnolor.dqd.config.core;

import com.garnolor.dqd.config.beans.DqdDimensionBean;

import java.util.List;

/**
 * A dimension of rule results, the main one or a generic one.
 */
public interface IDqdDimension extends IDatamartLinkable, IHasCode {

    String getName();

    String getDescription();

    List<DqdDimensionResult> getResults();

    boolean isMainDimension();

    /**
     * One possible result of a dimension.
     */
    class DqdDimensionResult implements IDatamartLinkable, IHasCode {

        private Long id;
        private final String code;
        private final String name;
        private final String description;

        public DqdDimensionResult(DqdDimensionBean.DqdDimensionResultBean bean) {
            this.code = bean.getCode();
            this.name = bean.getName();
            this.description = bean.getDescription();
        }

        /**
         * The id can be assigned only while it is null. setId(5) then setId(6) throws
         * IllegalStateException, and so does setId(5) twice, while setId(null) on a fresh result
         * leaves it open for a later assignment.
         */
        @Override
        public void setId(Long id) {
            if (this.id == null) {
                this.id = id;
            } else {
                throw new IllegalStateException("Attempt to set ID more than once.");
            }
        }

        @Override
        public Long getId() {
            return id;
        }

        /**
         * Resets the id so that setId can assign a new one.
         */
        @Override
        public void clearId() {
            this.id = null;
        }

        @Override
        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
