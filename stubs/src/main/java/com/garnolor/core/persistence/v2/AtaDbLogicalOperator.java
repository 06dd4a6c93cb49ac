// Stand-in for the host platform: how the conditions of a parameter group are joined.
package com.garnolor.core.persistence.v2;

public enum AtaDbLogicalOperator {
    AND,
    OR
}
