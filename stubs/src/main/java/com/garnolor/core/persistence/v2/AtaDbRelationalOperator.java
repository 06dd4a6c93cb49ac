// Stand-in for the host platform: comparison of a column with a value (IN takes an array or a
// collection).
package com.garnolor.core.persistence.v2;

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
