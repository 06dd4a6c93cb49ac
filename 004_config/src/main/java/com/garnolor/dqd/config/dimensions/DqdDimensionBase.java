/*
 * Holds the state shared by dimensions: code, name and description from a bean, a result list, and
 * an optional datamart ID. The constructor turns each result bean into a DqdDimensionResult and
 * records a duplicate-code error in a per-result child validation context, but it still adds the
 * duplicate to the list. Equality and hash code depend only on the ID, so two dimensions without
 * IDs compare equal.
 */
package com.garnolor.dqd.config.dimensions;

import com.garnolor.dqd.config.beans.DqdDimensionBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;
import com.garnolor.dqd.config.core.IDqdDimension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base for generic and main dimensions to deal with duplicate code.
 */
public abstract class DqdDimensionBase implements IDqdDimension {

    protected Long id = null;
    protected final String code;
    protected final String name;
    protected final String description;
    protected final List<DqdDimensionResult> results = new ArrayList<>();

    public DqdDimensionBase(DqdDimensionBean bean, IDqdConfigValidationContext configCtx) {
        this.code = bean.getCode();
        this.name = bean.getName();
        this.description = bean.getDescription();

        Set<String> resultCodes = new HashSet<>();
        for (DqdDimensionBean.DqdDimensionResultBean resBean : bean.getResults()) {
            // The child path ends in results[CODE], so an error points at the result that caused
            // it.
            IDqdConfigValidationContext resCtx = configCtx.createChildValidationContext("results", resBean.getCode());
            // Set.add returns false on a repeat; for codes A, B, A the calls return true, true,
            // false, so only the second A is flagged.
            boolean changed = resultCodes.add(resBean.getCode());
            resCtx.validateIsTrue(changed, "duplicate", "Duplicate result {0} in dimension {1}", resBean.getCode(), this.code);

            results.add(new DqdDimensionResult(resBean));
        }
    }

    @Override
    public void setId(Long id) {
        // An ID can be assigned only once; clearId must run before a different ID can be set.
        if(this.id == null) {
            this.id = id;
        } else {
            throw new IllegalStateException("Attempt to set ID more than once.");
        }
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public void clearId() {
        this.id = null;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<DqdDimensionResult> getResults() {
        return results;
    }


    @Override
    public boolean equals(Object obj) {
        // Accepts only an object whose class is this class or a subclass of it, so a
        // DqdGenericDimension never equals a DqdMainDimension, since neither extends the other.
        if (obj == null || !this.getClass().isAssignableFrom(obj.getClass())) {
            return false;
        }

        IDqdDimension dimension = (IDqdDimension)obj;

        return new EqualsBuilder()
                .append(this.id, dimension.getId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash follows id alone, so it changes when setId or clearId runs while the object
        // sits in a hashed collection.
        return new HashCodeBuilder(79, 15)
            .append(this.id)
            .toHashCode();
    }
}
