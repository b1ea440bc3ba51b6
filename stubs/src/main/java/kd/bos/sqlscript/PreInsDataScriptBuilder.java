/*
 * Stand-in for the host platform: writes the pre-insert data script of one table. It selects the
 * fields from the table (the where and order are SQL text) and writes, for each row, a DELETE of the
 * row by the table's primary key, which must be among the fields, and an INSERT of its values. The
 * answer map holds the script under "sql"; no rows give an empty script. A table the route lacks is
 * refused by name.
 */
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    /** Rows written by one DELETE and one INSERT statement. */
    protected int batchSize = 1;

    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where,
            String order, String desc) {
        String stored = DB.query(route, "SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME IN (?, ?)",
                new Object[]{table, table.toUpperCase(Locale.ROOT)}, rs -> rs.next() ? rs.getString(1) : null);
        if (stored == null) {
            throw new IllegalArgumentException("table " + table + " does not exist");
        }
        List<String> keys = primaryKey(stored);
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("table " + table + " has no primary key");
        }
        String sql = "SELECT " + fields + " FROM " + table + (blank(where) ? "" : " WHERE " + where)
                + (blank(order) ? "" : " ORDER BY " + order);
        String script = DB.query(route, sql, rs -> write(rs, table, keys, desc));
        Map<String, Object> result = new HashMap<>();
        result.put("sql", script);
        return result;
    }

    private String write(ResultSet rs, String table, List<String> keys, String desc) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.add(md.getColumnLabel(i));
        }
        int[] keyAt = new int[keys.size()];
        for (int k = 0; k < keyAt.length; k++) {
            keyAt[k] = indexOf(columns, keys.get(k));
            if (keyAt[k] < 0) {
                throw new IllegalArgumentException("fields must include the primary key " + keys.get(k) + " of " + table);
            }
        }
        StringBuilder out = new StringBuilder();
        List<List<String>> batch = new ArrayList<>();
        while (rs.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 1; i <= columns.size(); i++) {
                row.add(literal(rs, i));
            }
            batch.add(row);
            if (batch.size() >= Math.max(batchSize, 1)) {
                flush(out, table, columns, keys, keyAt, batch, desc);
            }
        }
        flush(out, table, columns, keys, keyAt, batch, desc);
        return out.toString();
    }

    private static void flush(StringBuilder out, String table, List<String> columns, List<String> keys, int[] keyAt,
            List<List<String>> batch, String desc) {
        if (batch.isEmpty()) {
            return;
        }
        if (out.length() == 0 && !blank(desc)) {
            out.append("-- ").append(desc.replaceAll("\\s+", " ")).append('\n');
        }
        List<String> conditions = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (List<String> row : batch) {
            List<String> condition = new ArrayList<>();
            for (int k = 0; k < keyAt.length; k++) {
                condition.add(keys.get(k) + " = " + row.get(keyAt[k]));
            }
            conditions.add(keyAt.length > 1 && batch.size() > 1 ? "(" + String.join(" AND ", condition) + ")"
                    : String.join(" AND ", condition));
            values.add("(" + String.join(", ", row) + ")");
        }
        out.append("DELETE FROM ").append(table).append(" WHERE ").append(String.join(" OR ", conditions)).append(";\n");
        out.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns)).append(") VALUES ")
                .append(String.join(",\n", values)).append(";\n");
        batch.clear();
    }

    private static String literal(ResultSet rs, int i) throws SQLException {
        Object value = rs.getObject(i);
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof Number ? value.toString() : "'" + rs.getString(i).replace("'", "''") + "'";
    }

    private static List<String> primaryKey(String table) {
        List<String> keys = new ArrayList<>();
        try (Connection c = DB.openConnection(); ResultSet rs = c.getMetaData().getPrimaryKeys(null, "PUBLIC", table)) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the primary key of " + table + ": " + e.getMessage(), e);
        }
        return keys;
    }

    private static int indexOf(List<String> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
