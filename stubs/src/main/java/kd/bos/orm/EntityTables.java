/*
 * Stand-in for the host platform's ORM mapping: each entity name lies on one table of the H2
 * database. Property p is column fp, a reference p is column fpid (also read as "p.id"), and the
 * multi-language properties lie in the table's _l table by locale (current request language,
 * falling back to zh_CN). Selects, saves and deletes run as parameterised SQL.
 */
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public final class EntityTables {

    /** One entity: its table, its reference properties and its multi-language properties. */
    public static final class Entity {
        final String name;
        final String table;
        final Set<String> refs;
        final Set<String> locales;
        private Set<String> columns;

        Entity(String name, String table, List<String> refs, List<String> locales) {
            this.name = name;
            this.table = table;
            this.refs = new LinkedHashSet<>(refs);
            this.locales = new LinkedHashSet<>(locales);
        }

        public String getTable() {
            return table;
        }

        synchronized Set<String> columns() {
            if (columns == null) {
                columns = DB.query(DBRoute.meta, "SELECT * FROM " + table + " WHERE 1=0", rs -> {
                    Set<String> set = new LinkedHashSet<>();
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        set.add(md.getColumnName(i).toLowerCase(Locale.ROOT));
                    }
                    return set;
                });
            }
            return columns;
        }

        /** All property names: the main table's columns (minus the data column) and the locale ones. */
        List<String> properties() {
            List<String> props = new ArrayList<>();
            for (String col : columns()) {
                String p = col.substring(1);
                if (p.endsWith("id") && refs.contains(p.substring(0, p.length() - 2))) {
                    p = p.substring(0, p.length() - 2);
                }
                if (!"data".equals(p) && !locales.contains(p)) {
                    props.add(p);
                }
            }
            props.addAll(locales);
            return props;
        }

        /** The SQL expression of a property path, or an exception for a property the entity lacks. */
        String column(String property) {
            String p = property.trim().toLowerCase(Locale.ROOT);
            if (p.endsWith(".id")) {
                p = p.substring(0, p.length() - 3);
            }
            int dot = p.indexOf('.');
            if (dot > 0) {
                // A property of a referenced object (ref.number), the reference named as property or column (fbizcloudid).
                String ref = refs.contains(p.substring(0, dot)) ? p.substring(0, dot) : p.substring(1, Math.max(1, dot - 2));
                Entity target = of(TARGETS.get(name + "." + ref));
                return "(SELECT r." + target.column(p.substring(dot + 1)).substring(2) + " FROM " + target.table
                        + " r WHERE r.fid = t.f" + ref + "id)";
            }
            if (locales.contains(p)) {
                return "COALESCE((SELECT l.f" + p + " FROM " + table + "_l l WHERE l.fid = t.fid AND l.flocaleid = '"
                        + lang() + "'), (SELECT z.f" + p + " FROM " + table + "_l z WHERE z.fid = t.fid AND z.flocaleid = 'zh_CN'))";
            }
            String col = refs.contains(p) ? "f" + p + "id" : "f" + p;
            if (!columns().contains(col)) {
                throw new IllegalArgumentException("entity " + name + " has no property " + property);
            }
            return "t." + col;
        }
    }

    private static final Map<String, Entity> ENTITIES = new HashMap<>();
    /** The entity a reference property (entity.ref) points at, where a query reads its properties. */
    private static final Map<String, String> TARGETS = new HashMap<>();

    static {
        add("bos_devportal_bizcloud", "t_meta_bizcloud", List.of(), List.of("name", "description"));
        add("bos_devportal_bizapp", "t_meta_bizapp", List.of("bizcloud"), List.of("name", "description"));
        add("bos_devportal_unitrelform", "t_meta_bizunitrelform", List.of("bizapp", "bizunit", "form"), List.of());
        add("bos_devportal_shortcut", "t_devportal_shortcut", List.of("user", "bizpage"), List.of());
        add("ide_pluginscript", "t_ide_pluginscript", List.of(), List.of());
        add("bos_formmeta", "t_meta_formdesign", List.of("bizapp", "basedatafield", "entity"), List.of("name"));
        add("perm_permitem", "t_perm_permitem", List.of(), List.of());
        add("bos_assistantdatagroup", "t_bas_assistantdatagroup", List.of("parent", "bizcloud"), List.of("name"));
        TARGETS.put("bos_assistantdatagroup.bizcloud", "bos_devportal_bizcloud");
    }

    private EntityTables() {
    }

    private static void add(String name, String table, List<String> refs, List<String> locales) {
        ENTITIES.put(name, new Entity(name, table, refs, locales));
    }

    public static Entity of(String entityName) {
        Entity e = ENTITIES.get(entityName);
        if (e == null) {
            throw new IllegalArgumentException("unknown entity: " + entityName);
        }
        return e;
    }

    static String lang() {
        return RequestContext.get().getLang().name();
    }

    /** Rows of the entity as property maps, keyed by the selected names or their aliases. */
    public static List<DynamicObject> select(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        Entity e = of(entityName);
        List<String> fields = selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())
                ? e.properties() : Arrays.asList(selectFields.split(","));
        StringBuilder sql = new StringBuilder("SELECT ");
        List<String> keys = new ArrayList<>();
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            keys.add(parts[parts.length - 1]);
            sql.append(keys.size() > 1 ? ", " : "").append(e.column(parts[0])).append(" AS c").append(keys.size());
        }
        List<Object> params = new ArrayList<>();
        sql.append(" FROM ").append(e.table).append(" t").append(where(e, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> order = new ArrayList<>();
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                order.add(e.column(parts[0]) + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : " ASC"));
            }
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        return DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(entityName);
                for (int i = 0; i < keys.size(); i++) {
                    row.set(keys.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static String where(Entity e, QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conditions.add(f.toSql(e::column, params));
                }
            }
        }
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        Entity e = of(entityName);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT 1 FROM " + e.table + " t" + where(e, filters, params) + " LIMIT 1";
        return DB.query(DBRoute.meta, sql, params.toArray(), ResultSet::next);
    }

    /** Inserts or updates the object's row and its current-language texts. */
    public static void save(DynamicObject obj) {
        Entity e = of(obj.getDataEntityType().getName());
        Object id = obj.getPkValue();
        Map<String, Object> main = new LinkedHashMap<>();
        Map<String, Object> texts = new LinkedHashMap<>();
        for (Map.Entry<String, Object> v : obj.getValues().entrySet()) {
            String p = v.getKey().toLowerCase(Locale.ROOT);
            if (p.endsWith(".id")) {
                p = p.substring(0, p.length() - 3);
            }
            if (e.locales.contains(p)) {
                texts.put("f" + p, v.getValue());
            } else if (!"id".equals(p)) {
                String col = e.column(p).substring(2);
                main.put(col, v.getValue());
            }
        }
        boolean exists = DB.query(DBRoute.meta, "SELECT 1 FROM " + e.table + " WHERE fid = ?", new Object[]{id}, ResultSet::next);
        if (!exists && e.columns().contains("fcreatorid") && !main.containsKey("fcreatorid")) {
            main.put("fcreatorid", RequestContext.get().getCurrUserId());
        }
        upsert(e.table, id, null, main, exists);
        if (!texts.isEmpty()) {
            boolean hasText = DB.query(DBRoute.meta, "SELECT 1 FROM " + e.table + "_l WHERE fid = ? AND flocaleid = ?",
                    new Object[]{id, lang()}, ResultSet::next);
            upsert(e.table + "_l", id, lang(), texts, hasText);
        }
    }

    /** Writes one row: an UPDATE of the given columns when it exists, else an INSERT. */
    public static void upsert(String table, Object id, String localeId, Map<String, Object> columns, boolean exists) {
        List<Object> params = new ArrayList<>(columns.values());
        if (exists) {
            if (columns.isEmpty()) {
                return;
            }
            StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
            sql.append(String.join(" = ?, ", columns.keySet())).append(" = ? WHERE fid = ?");
            params.add(id);
            if (localeId != null) {
                sql.append(" AND flocaleid = ?");
                params.add(localeId);
            }
            DB.update(DBRoute.meta, sql.toString(), params.toArray());
        } else {
            List<String> cols = new ArrayList<>(columns.keySet());
            cols.add("fid");
            params.add(id);
            if (localeId != null) {
                cols.add("flocaleid");
                params.add(localeId);
            }
            String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
            DB.update(DBRoute.meta, "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + marks + ")", params.toArray());
        }
    }

    public static void delete(String entityName, Object[] ids) {
        Entity e = of(entityName);
        for (Object id : ids) {
            DB.update(DBRoute.meta, "DELETE FROM " + e.table + " WHERE fid = ?", new Object[]{id});
            if (!e.locales.isEmpty()) {
                DB.update(DBRoute.meta, "DELETE FROM " + e.table + "_l WHERE fid = ?", new Object[]{id});
            }
        }
    }
}
