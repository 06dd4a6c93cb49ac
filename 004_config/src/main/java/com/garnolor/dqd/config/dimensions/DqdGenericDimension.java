package com.garnolor.dqd.config.dimensions;

import com.garnolor.dqd.config.beans.DqdDimensionBean;
import com.garnolor.dqd.config.core.IDqdConfigValidationContext;

/**
 * Generic non-main dimension.
 */
public class DqdGenericDimension extends DqdDimensionBase {

    /**
     * Special generated result code used when the dimension result is unknown.
     */
    public static final String RESULT_UNKNOWN = "__RESULT_UNKNOWN__";

    public DqdGenericDimension(DqdDimensionBean bean, IDqdConfigValidationContext configContext) {
        super(bean, configContext);
    }

    @Override
    public boolean isMainDimension() {
        // DqdMainDimension returns true and requires VALID and INVALID results. Results here come
        // only from the bean; RESULT_UNKNOWN is not added.
        return false;
    }
}
