// Stand-in for the host platform: ordering of a query by one column.
package com.garnolor.core.persistence.v2;

public class AtaDbOrderBy {

    public enum AtaDbSortType {
        ASC,
        DESC
    }

    private final String column;
    private final AtaDbSortType sortType;

    public AtaDbOrderBy(String column) {
        this(column, AtaDbSortType.ASC);
    }

    public AtaDbOrderBy(String column, AtaDbSortType sortType) {
        this.column = column;
        this.sortType = sortType == null ? AtaDbSortType.ASC : sortType;
    }

    public String getColumn() {
        return column;
    }

    public AtaDbSortType getSortType() {
        return sortType;
    }
}
