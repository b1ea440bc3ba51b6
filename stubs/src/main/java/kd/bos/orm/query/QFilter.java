/*
 * Stand-in for the host platform: a filter on entity properties (property, operator, value),
 * chained with and/or. The ORM stand-in turns it into a parameterised SQL condition.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[]{"AND", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[]{"OR", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The SQL condition, with the column of each property from the mapping and values added to params. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(condition(column, params));
        for (Object[] n : nest) {
            sb.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(column, params));
        }
        return sb.append(')').toString();
    }

    private String condition(Function<String, String> column, List<Object> params) {
        String col = column.apply(property);
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            params.addAll(values);
            return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
        }
        if (value == null && ("=".equals(cp) || "is null".equals(cp))) {
            return col + " IS NULL";
        }
        if (value == null && ("!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp))) {
            return col + " IS NOT NULL";
        }
        String op = "!=".equals(cp) ? "<>" : cp.toUpperCase(Locale.ROOT);
        params.add(value);
        if ("<>".equals(op)) {
            return "(" + col + " <> ? OR " + col + " IS NULL)";
        }
        return col + " " + op + " ?";
    }
}
