// Stand-in for the host platform: maps beans of one table to rows and back. A row whose single
// column primary key is null gets the next id of the transaction on insert. Failures come as the
// exception type that the subclass wraps them in.
package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;
import com.garnolor.dqc.io.jdbc.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AtaDbDao<T, E extends Exception> {

    protected final AtaDbTransaction transaction;
    protected final AtaDbTableAccessor accessor;

    public AtaDbDao(AtaDbTransaction transaction, AtaDbTableAccessor accessor) {
        this.transaction = transaction;
        this.accessor = accessor;
    }

    protected abstract T makeDaoBean(Object[] row);

    protected abstract Object[] makeRow(T bean);

    protected abstract E wrapException(AtaDbException e);

    protected static void addIndex(Table table, String column) {
        table.addIndex(false).addComponent(column);
    }

    /**
     * @return the id of the row (generated when missing), -1 without a single column primary key
     */
    public long insert(T bean) throws E {
        try {
            Object[] row = makeRow(bean);
            Table definition = accessor.getTable().getDefinition();
            int key = definition.getPrimaryKeyColumns().size() == 1 ? definition.getColumnIndex(definition.getPrimaryKeyColumns().get(0)) : -1;
            if (key >= 0 && row[key] == null) {
                row[key] = transaction.nextId();
            }
            accessor.insert(row);
            return key >= 0 && row[key] instanceof Number ? ((Number) row[key]).longValue() : -1L;
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    public void update(T bean) throws E {
        try {
            accessor.update(makeRow(bean));
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    /**
     * Deletes the row with the primary key of the bean.
     */
    public void delete(T bean) throws E {
        Object[] row = makeRow(bean);
        Table definition = accessor.getTable().getDefinition();
        AtaDbQueryParameters key = new AtaDbQueryParameters();
        for (String column : definition.getPrimaryKeyColumns()) {
            key.addParameter(column, row[definition.getColumnIndex(column)]);
        }
        try {
            if (key.isEmpty()) {
                throw new AtaDbException("Table " + accessor.getTable().getFullName() + " has no primary key.");
            }
            accessor.delete(key);
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    public void delete(String column, Object value) throws E {
        try {
            accessor.delete(new AtaDbQueryParameters(column, value));
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }

    public List<T> find() throws E {
        return find(AtaDbQueryParameters.NO_PARAMS, null);
    }

    public List<T> find(Map<String, ?> params) throws E {
        return find(new AtaDbQueryParameters(params), null);
    }

    public List<T> find(String column, Object value) throws E {
        return find(new AtaDbQueryParameters(column, value), null);
    }

    public List<T> find(Map<String, ?> params, AtaDbOrderBy orderBy) throws E {
        return find(new AtaDbQueryParameters(params), orderBy);
    }

    public List<T> find(AtaDbQueryParameters params, AtaDbOrderBy orderBy) throws E {
        IDisposableIterable<Object[]> rows = null;
        try {
            rows = accessor.find(params, orderBy);
            List<T> beans = new ArrayList<>();
            for (Object[] row : rows) {
                beans.add(makeDaoBean(row));
            }
            return beans;
        } catch (AtaDbException e) {
            throw wrapException(e);
        } finally {
            if (rows != null) {
                rows.dispose();
            }
        }
    }

    public T findFirst(Map<String, ?> params) throws E {
        return findFirst(new AtaDbQueryParameters(params), null);
    }

    public T findFirst(String column, Object value) throws E {
        return findFirst(new AtaDbQueryParameters(column, value), null);
    }

    public T findFirst(AtaDbQueryParameters params, AtaDbOrderBy orderBy) throws E {
        try {
            Object[] row = accessor.findFirst(params, orderBy);
            return row == null ? null : makeDaoBean(row);
        } catch (AtaDbException e) {
            throw wrapException(e);
        }
    }
}
