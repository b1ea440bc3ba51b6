/*
 * Stand-in for the host platform: a query's rows, read once in order. join pairs them with another
 * data set's rows on equal field values; filter keeps the rows that meet "f<>null and g='v'"-style
 * conditions (=, <>, != against null or a literal, joined by and).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int next;

    private DataSet() {
    }

    public DataSet(List<DynamicObject> objects) {
        for (DynamicObject o : objects) {
            Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            m.putAll(o.getValues());
            rows.add(m);
        }
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    /**
     * The join type is ignored here, so every join keeps unmatched left rows with null right
     * fields. The platform's join instead follows the type it is given.
     */
    public Join join(DataSet right, JoinType type) {
        return new Join(this, right);
    }

    public DataSet filter(String expression) {
        DataSet out = new DataSet();
        for (Map<String, Object> row : rows) {
            boolean keep = true;
            for (String cond : expression.trim().split("(?i)\\s+and\\s+")) {
                String[] parts = cond.split("\\s*(<>|!=|=)\\s*", 2);
                String literal = parts[1].trim();
                Object value = row.get(parts[0].trim());
                boolean equal = "null".equalsIgnoreCase(literal) ? value == null
                        : value != null && String.valueOf(value).equals(literal.replaceAll("^'|'$", ""));
                keep &= cond.contains("<>") || cond.contains("!=") ? !equal : equal;
            }
            if (keep) {
                out.rows.add(row);
            }
        }
        return out;
    }

    /** A join being described: on(left field, right field), select(left fields, right fields), finish(). */
    public static final class Join {
        private final DataSet left;
        private final DataSet right;
        private String leftKey;
        private String rightKey;
        private String[] leftFields;
        private String[] rightFields;

        Join(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            leftKey = leftField;
            rightKey = rightField;
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            DataSet out = new DataSet();
            for (Map<String, Object> l : left.rows) {
                boolean matched = false;
                for (Map<String, Object> r : right.rows) {
                    if (l.get(leftKey) != null && String.valueOf(l.get(leftKey)).equals(String.valueOf(r.get(rightKey)))) {
                        out.rows.add(pick(l, r));
                        matched = true;
                    }
                }
                if (!matched) {
                    out.rows.add(pick(l, Map.of()));
                }
            }
            return out;
        }

        private Map<String, Object> pick(Map<String, Object> l, Map<String, Object> r) {
            Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String f : leftFields) {
                m.put(f, l.get(f));
            }
            for (String f : rightFields) {
                m.put(f, r.get(f));
            }
            return m;
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
