package com.garnolor.dqd.config.core;

import com.garnolor.dqc.expressions.model.util.IGeneralExpression;

import java.util.Collection;

/**
 * Interface for config objects containing expressions.
 */
public interface IDqdExpressionConfig {

    /**
     * Collect all expressions from this config structure.
     * @param collector collector for expressions
     */
    void collectExpressions(Collection<IGeneralExpression> collector);

}
