package com.garnolor.dqd.eval.rules;

/**
 * Represents code evaluating a data quality rule.
 */
public interface IDqdRuleRuntimeBase
{
}
