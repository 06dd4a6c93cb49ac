package com.garnolor.core.persistence.v2;

/**
 * Stand-in for the host platform: comparison of a column with a value (IN takes an array or a
 * collection).
 */
public enum AtaDbRelationalOperator {
    EQ("="),
    GE(">="),
    LE("<="),
    IN("IN");

    private final String sql;

    AtaDbRelationalOperator(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
