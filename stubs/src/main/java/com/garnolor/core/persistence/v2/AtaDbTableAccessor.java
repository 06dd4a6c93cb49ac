// Stand-in for the host platform: reads and writes one table inside a transaction. Rows are
// Object[] in the column order of the definition, read back as the column classes.
package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringJoiner;

public class AtaDbTableAccessor {

    private final AtaDbTransaction transaction;
    private final AtaDbTable table;
    private PreparedStatement insertStatement;
    private int pending;

    AtaDbTableAccessor(AtaDbTransaction transaction, AtaDbTable table) {
        this.transaction = transaction;
        this.table = table;
    }

    public AtaDbTable getTable() {
        return table;
    }

    public void insert(Object[] row) throws AtaDbException {
        Table.Column[] columns = checkRow(row);
        try {
            if (insertStatement == null) {
                transaction.flush();
                StringJoiner names = new StringJoiner(", ");
                StringJoiner marks = new StringJoiner(", ");
                for (Table.Column c : columns) {
                    names.add(c.getName());
                    marks.add("?");
                }
                insertStatement = transaction.getConnection().prepareStatement(
                        "INSERT INTO " + table.getFullName() + " (" + names + ") VALUES (" + marks + ")");
            }
            for (int i = 0; i < columns.length; i++) {
                AtaDbHelper.setParameter(insertStatement, i + 1, columns[i].getType(), row[i]);
            }
            insertStatement.addBatch();
            if (++pending >= transaction.getBatchSize()) {
                flushInserts();
            }
        } catch (SQLException e) {
            throw new AtaDbException("Insert into " + table.getFullName() + " failed", e);
        }
    }

    /**
     * Updates the row with the primary key of the given row.
     */
    public void update(Object[] row) throws AtaDbException {
        Table.Column[] columns = checkRow(row);
        StringJoiner set = new StringJoiner(", ");
        List<Object> values = new ArrayList<>();
        AtaDbQueryParameters where = keyParameters(row);
        for (int i = 0; i < columns.length; i++) {
            if (!table.getDefinition().isPrimaryKeyColumn(columns[i].getName())) {
                set.add(columns[i].getName() + " = ?");
                values.add(new Typed(columns[i].getType(), row[i]));
            }
        }
        executeUpdate("UPDATE " + table.getFullName() + " SET " + set + " WHERE ", values, where);
    }

    /**
     * Sets the columns given as "column = value" parameters in the rows matching the condition.
     */
    public void update(AtaDbQueryParameters values, AtaDbQueryParameters where) throws AtaDbException {
        StringJoiner set = new StringJoiner(", ");
        List<Object> setValues = new ArrayList<>();
        for (AtaDbQueryParameters.Condition c : values.getConditions()) {
            set.add(c.column + " = ?");
            setValues.add(c.value);
        }
        if (setValues.isEmpty()) {
            return;
        }
        executeUpdate("UPDATE " + table.getFullName() + " SET " + set + " WHERE ", setValues, where);
    }

    public void delete() throws AtaDbException {
        delete(AtaDbQueryParameters.NO_PARAMS);
    }

    public void delete(AtaDbQueryParameters where) throws AtaDbException {
        executeUpdate("DELETE FROM " + table.getFullName() + " WHERE ", new ArrayList<>(), where);
    }

    /**
     * Deletes the row with the given value of the (single column) primary key.
     */
    public void delete(Object primaryKey) throws AtaDbException {
        List<String> key = table.getDefinition().getPrimaryKeyColumns();
        if (key.size() != 1) {
            throw new AtaDbException("Table " + table.getFullName() + " has no single column primary key.");
        }
        delete(new AtaDbQueryParameters(key.get(0), primaryKey));
    }

    public Object[] findFirst(AtaDbQueryParameters params, AtaDbOrderBy orderBy) throws AtaDbException {
        return findFirst(null, params, orderBy);
    }

    /**
     * First row (in the given order) holding the given columns (all when null), or null.
     */
    public Object[] findFirst(List<String> columns, AtaDbQueryParameters params, AtaDbOrderBy orderBy) throws AtaDbException {
        List<Object> values = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        String select = columns == null ? selectList("a", types) : selectList("a", columns, types);
        String sql = "SELECT " + select + " FROM " + table.getFullName() + " a WHERE " + where(params, "a", values) + orderBy("a", orderBy);
        IDisposableIterable<Object[]> rows = query(sql, values, types, 1);
        try {
            Iterator<Object[]> it = rows.iterator();
            return it.hasNext() ? it.next() : null;
        } finally {
            rows.dispose();
        }
    }

    public IDisposableIterable<Object[]> find(AtaDbQueryParameters params, AtaDbOrderBy orderBy) throws AtaDbException {
        List<Object> values = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        String sql = "SELECT " + selectList("a", types) + " FROM " + table.getFullName() + " a WHERE " + where(params, "a", values) + orderBy("a", orderBy);
        return query(sql, values, types, 0);
    }

    /**
     * Rows of this table (only its columns) that have a row of the other table with the same value
     * in the join column matching the parameters.
     */
    public IDisposableIterable<Object[]> findJoin(AtaDbTableAccessor other, String column, AtaDbQueryParameters otherParams, AtaDbOrderBy orderBy)
            throws AtaDbException {
        List<Object> values = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        String sql = "SELECT " + selectList("a", types) + " FROM " + table.getFullName() + " a WHERE EXISTS (SELECT 1 FROM "
                + other.table.getFullName() + " b WHERE b." + column + " = a." + column + " AND " + where(otherParams, "b", values) + ")"
                + orderBy("a", orderBy);
        return query(sql, values, types, 0);
    }

    public AtaDbFindBuilder buildFinder(AtaDbQueryParameters params, AtaDbOrderBy orderBy) {
        return new AtaDbFindBuilder(params, orderBy);
    }

    void flushInserts() throws SQLException {
        if (pending > 0) {
            pending = 0;
            insertStatement.executeBatch();
        }
    }

    void closeInserts() {
        if (insertStatement != null) {
            try {
                insertStatement.close();
            } catch (SQLException e) {
                // ignored
            }
            insertStatement = null;
            pending = 0;
        }
    }

    private Table.Column[] checkRow(Object[] row) throws AtaDbException {
        Table.Column[] columns = table.getColumns();
        if (row.length != columns.length) {
            throw new AtaDbException("Row of " + row.length + " values for table " + table.getFullName() + " of " + columns.length + " columns.");
        }
        return columns;
    }

    private AtaDbQueryParameters keyParameters(Object[] row) throws AtaDbException {
        List<String> key = table.getDefinition().getPrimaryKeyColumns();
        if (key.isEmpty()) {
            throw new AtaDbException("Table " + table.getFullName() + " has no primary key.");
        }
        AtaDbQueryParameters params = new AtaDbQueryParameters();
        for (String column : key) {
            params.addParameter(column, row[table.getDefinition().getColumnIndex(column)]);
        }
        return params;
    }

    private String selectList(String alias, List<Class<?>> types) {
        StringJoiner select = new StringJoiner(", ");
        for (Table.Column c : table.getColumns()) {
            select.add(alias + "." + c.getName());
            types.add(c.getType());
        }
        return select.toString();
    }

    private String selectList(String alias, List<String> columns, List<Class<?>> types) throws AtaDbException {
        StringJoiner select = new StringJoiner(", ");
        for (String name : columns) {
            int i = table.getDefinition().getColumnIndex(name);
            if (i < 0) {
                throw new AtaDbException("No column " + name + " in table " + table.getFullName());
            }
            select.add(alias + "." + name);
            types.add(table.getColumns()[i].getType());
        }
        return select.toString();
    }

    private static String where(AtaDbQueryParameters params, String alias, List<Object> values) {
        return params == null ? "1=1" : params.toSql(alias, values);
    }

    private static String orderBy(String alias, AtaDbOrderBy orderBy) {
        return orderBy == null ? "" : " ORDER BY " + alias + "." + orderBy.getColumn() + " " + orderBy.getSortType().name();
    }

    private void executeUpdate(String sql, List<Object> values, AtaDbQueryParameters where) throws AtaDbException {
        String fullSql = sql + where(where, null, values);
        try {
            transaction.flush();
            try (PreparedStatement ps = transaction.getConnection().prepareStatement(fullSql)) {
                bind(ps, values);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new AtaDbException("Statement failed: " + fullSql, e);
        }
    }

    private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            if (v instanceof Typed) {
                AtaDbHelper.setParameter(ps, i + 1, ((Typed) v).type, ((Typed) v).value);
            } else {
                AtaDbHelper.setParameter(ps, i + 1, v == null ? String.class : v.getClass(), v);
            }
        }
    }

    /**
     * A value bound as the class of its column.
     */
    private static class Typed {
        final Class<?> type;
        final Object value;

        Typed(Class<?> type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    private IDisposableIterable<Object[]> query(String sql, List<Object> values, List<Class<?>> types, int maxRows) throws AtaDbException {
        try {
            transaction.flush();
            PreparedStatement ps = transaction.getConnection().prepareStatement(sql);
            try {
                bind(ps, values);
                ps.setMaxRows(maxRows);
                return new Rows(ps, ps.executeQuery(), types);
            } catch (SQLException e) {
                ps.close();
                throw e;
            }
        } catch (SQLException e) {
            throw new AtaDbException("Query failed: " + sql, e);
        }
    }

    /**
     * Query result read row by row; dispose (or reading to the end) closes it.
     */
    private static class Rows implements IDisposableIterable<Object[]>, Iterator<Object[]> {
        private final PreparedStatement statement;
        private final ResultSet resultSet;
        private final List<Class<?>> types;
        private Object[] next;
        private boolean done;

        Rows(PreparedStatement statement, ResultSet resultSet, List<Class<?>> types) {
            this.statement = statement;
            this.resultSet = resultSet;
            this.types = types;
        }

        @Override
        public Iterator<Object[]> iterator() {
            return this;
        }

        @Override
        public boolean hasNext() {
            if (next == null && !done) {
                try {
                    if (resultSet.next()) {
                        next = new Object[types.size()];
                        for (int i = 0; i < next.length; i++) {
                            next[i] = Connector.readValue(resultSet, i + 1, types.get(i));
                        }
                    } else {
                        dispose();
                    }
                } catch (SQLException e) {
                    dispose();
                    throw new IllegalStateException("Reading query result failed", e);
                }
            }
            return next != null;
        }

        @Override
        public Object[] next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Object[] row = next;
            next = null;
            return row;
        }

        @Override
        public void dispose() {
            done = true;
            try {
                statement.close();
            } catch (SQLException e) {
                // ignored
            }
        }
    }

    /**
     * A query on this table LEFT OUTER JOINed with other tables; parameters given by where() for a
     * joined table restrict the join (ON part). Rows hold the columns of this table, then those of
     * each joined table.
     */
    public class AtaDbFindBuilder {
        private final AtaDbQueryParameters params;
        private final List<AtaDbTableAccessor> joined = new ArrayList<>();
        private final List<String> joinColumns = new ArrayList<>();
        private final List<AtaDbQueryParameters> joinParams = new ArrayList<>();
        private final List<String> order = new ArrayList<>();

        AtaDbFindBuilder(AtaDbQueryParameters params, AtaDbOrderBy orderBy) {
            this.params = params;
            orderBy(AtaDbTableAccessor.this, orderBy);
        }

        public AtaDbFindBuilder join(AtaDbTableAccessor other, String column) {
            joined.add(other);
            joinColumns.add(column);
            joinParams.add(new AtaDbQueryParameters());
            return this;
        }

        public AtaDbFindBuilder where(AtaDbTableAccessor accessor, AtaDbQueryParameters where) {
            joinParams.get(joined.indexOf(accessor)).addParameters(where);
            return this;
        }

        public AtaDbFindBuilder orderBy(AtaDbTableAccessor accessor, AtaDbOrderBy orderBy) {
            if (orderBy != null) {
                order.add(alias(accessor) + "." + orderBy.getColumn() + " " + orderBy.getSortType().name());
            }
            return this;
        }

        private String alias(AtaDbTableAccessor accessor) {
            return "t" + (joined.indexOf(accessor) + 1);
        }

        public IDisposableIterable<Object[]> execute() throws AtaDbException {
            List<Object> values = new ArrayList<>();
            List<Class<?>> types = new ArrayList<>();
            StringJoiner select = new StringJoiner(", ");
            select.add(selectList("t0", types));
            StringBuilder from = new StringBuilder(table.getFullName() + " t0");
            for (int i = 0; i < joined.size(); i++) {
                String alias = "t" + (i + 1);
                select.add(joined.get(i).selectList(alias, types));
                from.append(" LEFT OUTER JOIN ").append(joined.get(i).table.getFullName()).append(' ').append(alias)
                        .append(" ON t0.").append(joinColumns.get(i)).append(" = ").append(alias).append('.').append(joinColumns.get(i))
                        .append(" AND ").append(joinParams.get(i).toSql(alias, values));
            }
            String sql = "SELECT " + select + " FROM " + from + " WHERE " + AtaDbTableAccessor.where(params, "t0", values)
                    + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order));
            return query(sql, values, types, 0);
        }
    }

}
