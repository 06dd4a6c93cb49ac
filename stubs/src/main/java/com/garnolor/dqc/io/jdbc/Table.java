// Stand-in for the host platform: a table definition (name, typed columns in order, primary key,
// foreign keys, indexes) from which Connector generates the DDL.
package com.garnolor.dqc.io.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Table {

    private String name;
    private final List<Column> columns = new ArrayList<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final List<FKey> fKeys = new ArrayList<>();
    private final List<Index> indexes = new ArrayList<>();

    public Table() {
    }

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Column addColumn(String name, Class<?> type) {
        return addColumn(name, type, 0);
    }

    /**
     * For strings, size is the length; -1 means unbounded text and 0 a default length.
     */
    public Column addColumn(String name, Class<?> type, int size) {
        Column column = new Column(name, type, size);
        columns.add(column);
        return column;
    }

    public Column[] getColumns() {
        return columns.toArray(new Column[0]);
    }

    /**
     * Position of the column (names compare ignoring case), -1 if absent.
     */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public void setPrimaryKeyColumn(String name) {
        primaryKey.add(name);
    }

    public List<String> getPrimaryKeyColumns() {
        return Collections.unmodifiableList(primaryKey);
    }

    public boolean isPrimaryKeyColumn(String name) {
        return primaryKey.stream().anyMatch(name::equalsIgnoreCase);
    }

    public FKey addFKey(Table target) {
        FKey fKey = new FKey(target);
        fKeys.add(fKey);
        return fKey;
    }

    public List<FKey> getFKeys() {
        return Collections.unmodifiableList(fKeys);
    }

    public Index addIndex(boolean unique) {
        Index index = new Index(unique);
        indexes.add(index);
        return index;
    }

    public List<Index> getIndexes() {
        return Collections.unmodifiableList(indexes);
    }

    public static class Column {
        private final String name;
        private final Class<?> type;
        private final int size;

        public Column(String name, Class<?> type, int size) {
            this.name = name;
            this.type = type;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * A foreign key to the target table, whose name is used as it is.
     */
    public static class FKey {
        private final Table target;
        private final List<String> columns = new ArrayList<>();
        private final List<String> targetColumns = new ArrayList<>();

        FKey(Table target) {
            this.target = target;
        }

        public FKey addReference(String column, String targetColumn) {
            columns.add(column);
            targetColumns.add(targetColumn);
            return this;
        }

        public Table getTarget() {
            return target;
        }

        public List<String> getColumns() {
            return columns;
        }

        public List<String> getTargetColumns() {
            return targetColumns;
        }
    }

    public static class Index {
        private final boolean unique;
        private final List<String> components = new ArrayList<>();

        Index(boolean unique) {
            this.unique = unique;
        }

        public Index addComponent(String column) {
            components.add(column);
            return this;
        }

        public boolean isUnique() {
            return unique;
        }

        public List<String> getComponents() {
            return components;
        }
    }
}
