// Stand-in for the host platform: conditions on columns joined by AND (or by OR), possibly with
// nested groups. A null value with EQ means IS NULL. Also used as the column values of an update.
package com.garnolor.core.persistence.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class AtaDbQueryParameters {

    public static final AtaDbQueryParameters NO_PARAMS = new AtaDbQueryParameters();

    private final AtaDbLogicalOperator operator;
    /**
     * Condition or nested AtaDbQueryParameters items.
     */
    private final List<Object> items = new ArrayList<>();

    public AtaDbQueryParameters() {
        this(AtaDbLogicalOperator.AND);
    }

    public AtaDbQueryParameters(AtaDbLogicalOperator operator) {
        this.operator = operator;
    }

    public AtaDbQueryParameters(String column, Object value) {
        this();
        addParameter(column, value);
    }

    public AtaDbQueryParameters(Map<String, ?> parameters) {
        this();
        parameters.forEach(this::addParameter);
    }

    public AtaDbQueryParameters addParameter(String column, Object value) {
        return addParameter(column, AtaDbRelationalOperator.EQ, value);
    }

    public AtaDbQueryParameters addParameter(String column, AtaDbRelationalOperator operator, Object value) {
        items.add(new Condition(column, operator, value));
        return this;
    }

    public AtaDbQueryParameters addParameters(AtaDbQueryParameters group) {
        items.add(group);
        return this;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Plain "column = value" pairs, for the SET part of an update.
     */
    List<Condition> getConditions() {
        List<Condition> result = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Condition) {
                result.add((Condition) item);
            }
        }
        return result;
    }

    /**
     * SQL of the conditions with columns qualified by the alias (if not null), values appended to
     * the list in placeholder order; "1=1" when empty.
     */
    String toSql(String alias, List<Object> values) {
        StringJoiner sql = new StringJoiner(" " + operator.name() + " ", "(", ")").setEmptyValue("1=1");
        for (Object item : items) {
            if (item instanceof AtaDbQueryParameters) {
                sql.add(((AtaDbQueryParameters) item).toSql(alias, values));
            } else {
                sql.add(((Condition) item).toSql(alias, values));
            }
        }
        return sql.toString();
    }

    static class Condition {
        final String column;
        final AtaDbRelationalOperator operator;
        final Object value;

        Condition(String column, AtaDbRelationalOperator operator, Object value) {
            this.column = column;
            this.operator = operator;
            this.value = value;
        }

        String toSql(String alias, List<Object> values) {
            String col = alias == null ? column : alias + "." + column;
            if (value == null) {
                return col + " IS NULL";
            }
            if (operator != AtaDbRelationalOperator.IN) {
                values.add(value);
                return col + " " + operator.getSql() + " ?";
            }
            Collection<?> list = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            if (list.isEmpty()) {
                return "1=0";
            }
            StringJoiner in = new StringJoiner(", ", col + " IN (", ")");
            for (Object v : list) {
                values.add(v);
                in.add("?");
            }
            return in.toString();
        }
    }
}
