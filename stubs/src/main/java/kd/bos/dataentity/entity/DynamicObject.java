/*
 * Stand-in for the host platform: one data row of an entity as property values (names compared
 * without case; a reference property holds the referenced id). The ORM stand-in fills and saves it.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String property) {
        Object v = values.get(property);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String property) {
        Object v = values.get(property);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        Object v = values.get(property);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }
}
