/*
 * Stand-in for the host platform's KSQL translator. It checks that the text is one SQL statement
 * (a known leading keyword, balanced quotes and brackets), folds whitespace outside literals and
 * rewrites the few KSQL forms that differ by database family: ISNULL(, GETDATE() and SELECT TOP n.
 */
package kd.bos.ksql;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

public final class TransUtil {

    private static final List<String> STATEMENTS = Arrays.asList("SELECT", "INSERT", "UPDATE", "DELETE",
            "MERGE", "WITH", "CREATE", "ALTER", "DROP", "TRUNCATE");
    private static final List<String> ORACLE = Arrays.asList("Oracle", "DM", "YasDB", "OceanBase_Oracle");
    private static final List<String> POSTGRES = Arrays.asList("PostgreSQL", "GaussDB", "KingBase", "Vastbase");
    private static final Pattern TOP = Pattern.compile("^SELECT\\s+TOP\\s+(\\d+)\\s+", Pattern.CASE_INSENSITIVE);

    private TransUtil() {
    }

    public static String translate(String ksql, int dbType, FormatOptions options) throws SqlTranslateException {
        String db = DbType.nameOf(dbType);
        String sql = fold(ksql);
        String keyword = sql.split("[\\s(]", 2)[0].toUpperCase(Locale.ROOT);
        if (!STATEMENTS.contains(keyword)) {
            throw new SqlTranslateException("not a SQL statement: " + sql);
        }
        String nvl = ORACLE.contains(db) ? "NVL(" : POSTGRES.contains(db) ? "COALESCE(" : "SQLServer".equals(db) ? "ISNULL(" : "IFNULL(";
        String now = ORACLE.contains(db) ? "SYSDATE" : "SQLServer".equals(db) ? "GETDATE()" : "NOW()";
        sql = replaceOutsideLiterals(sql, "(?i)\\bISNULL\\s*\\(", nvl);
        sql = replaceOutsideLiterals(sql, "(?i)\\bGETDATE\\s*\\(\\s*\\)", now);
        Matcher top = TOP.matcher(sql);
        if (top.find() && !"SQLServer".equals(db)) {
            String rest = "SELECT " + sql.substring(top.end());
            sql = ORACLE.contains(db) ? rest + " FETCH FIRST " + top.group(1) + " ROWS ONLY" : rest + " LIMIT " + top.group(1);
        }
        return sql;
    }

    // Folds runs of whitespace outside quoted literals and checks quotes and brackets balance.
    private static String fold(String ksql) throws SqlTranslateException {
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        int depth = 0;
        for (char c : ksql.trim().toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(' || c == ')') {
                depth += c == '(' ? 1 : -1;
                if (depth < 0) {
                    throw new SqlTranslateException("unbalanced ')' in: " + ksql);
                }
            } else if (Character.isWhitespace(c)) {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                continue;
            }
            sb.append(c);
        }
        if (quote != 0 || depth != 0) {
            throw new SqlTranslateException("unclosed " + (quote != 0 ? "literal" : "'('") + " in: " + ksql);
        }
        String sql = sb.toString().trim();
        return sql.endsWith(";") ? sql.substring(0, sql.length() - 1).trim() : sql;
    }

    // Applies the rewrite to the parts of the text that lie outside single-quoted literals.
    private static String replaceOutsideLiterals(String sql, String regex, String replacement) {
        String[] parts = sql.split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = parts[i].replaceAll(regex, Matcher.quoteReplacement(replacement));
        }
        return String.join("'", parts);
    }
}
