package com.garnolor.core.persistence.v2;

/**
 * Stand-in for the host platform: how the conditions of a parameter group are joined.
 */
public enum AtaDbLogicalOperator {
    AND,
    OR
}
