/* Stand-in for the host platform: a query's rows, read once in order. */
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
