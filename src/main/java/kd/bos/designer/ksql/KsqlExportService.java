/*
 * Turns export requests into downloadable insert scripts. exportByTable validates a route key,
 * table, field list, where text and orderBy text, then asks a script builder for that one table.
 * exportByObject resolves a form to its entity metadata and runs the builder once per table group
 * of each entity, locale item and multi-basedata item, appending each script in turn. Both paths
 * merge any XML attachments the builders return and wrap the text into a result with a Base64 body
 * and a short preview. Any thrown error becomes a failure result with a masked, shortened message,
 * and the only instance state is the metadata service.
 */
package kd.bos.designer.ksql;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.devportal.plugin.KSQLExpTable;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sqlscript.BatchPreInsDataScriptBuilder;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

/**
 * KSQL service layer.
 *
 * Responsibility boundary:
 * - Param validation (routeKey whitelist, identifiers, where/orderBy/ids)
 * - Error formatting (mask sensitive details and truncate long messages)
 * - SQL generation delegation to the existing builders (PreInsDataScriptBuilder / BatchPreInsDataScriptBuilder / KSQLExpTable)
 */
public class KsqlExportService {

    private static final Log log = LogFactory.getLog(KsqlExportService.class);

    /**
     * Upper bound on preview lines in a result; a 35-line script keeps its full line count but
     * ships only its first 20 lines as preview.
     */
    private static final int MAX_PREVIEW_LINES = 20;
    private static final int MIN_BATCH_SIZE = 1;
    /**
     * Bounds applied by clampBatchSize before a batch builder is created.
     */
    private static final int MAX_BATCH_SIZE = 5000;

    /** 多语言匹配规则取值 "0" 表示按 FPKID 匹配 */
    private static final String MULTILANG_DELETEBYPKID = "0";

    // ===================== SQL 注入防御（最小加固） =====================
    /** 安全标识符：字母/下划线开头，仅含字母/数字/下划线 */
    private static final Pattern SAFE_IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");
    /** 安全字段：标识符 或 单个星号 */
    private static final Pattern SAFE_FIELD = Pattern.compile("\\*|[A-Za-z_][A-Za-z0-9_]{0,63}");

    /** 注意：请求规模硬上限 */
    private static final int MAX_WHERE_LEN = 4096;
    private static final int MAX_ORDER_LEN = 512;
    /**
     * Caps the comma-separated entries validateFields accepts; 201 entries are rejected before any
     * entry is checked.
     */
    private static final int MAX_FIELDS_COUNT = 200;

    /**
     * 危险片段黑名单（对字面量内容也生效）：
     * 注释符 "--" / "/*"、SQL 关键字（union / select / from / drop / alter / grant / exec 等）、
     * 延时函数（sleep / benchmark / waitfor）以及系统库/系统表引用。
     */
    private static final Pattern DANGEROUS_TOKENS = Pattern.compile(
            "(?i)("
                    + "--|/\\*|\\*/|\\bunion\\b|\\bselect\\b|\\binsert\\b|\\bupdate\\b|\\bdelete\\b"
                    + "|\\bdrop\\b|\\btruncate\\b|\\balter\\b|\\bcreate\\b|\\bgrant\\b|\\brevoke\\b"
                    + "|\\bexec\\b|\\bexecute\\b|\\bcall\\b|\\binto\\b"
                    + "|\\bvalues\\b|\\bfrom\\b|\\bwhere\\b|\\bexists\\b"
                    + "|\\bcase\\b|\\bwhen\\b|\\bthen\\b"
                    + "|\\bjoin\\b|\\bhaving\\b"
                    + "|\\bgroup\\s+by\\b|\\border\\s+by\\b"
                    + "|\\bsleep\\s*\\(|\\bbenchmark\\s*\\(|\\bwaitfor\\b|\\bdbms_pipe\\b"
                    + "|\\binformation_schema\\b|\\bpg_\\w+|\\bmysql\\.|\\bsysobjects\\b|\\bsys\\.\\w+"
                    + ")"
    );

    /** 安全排序项：标识符 [asc|desc]（允许空格分隔） */
    private static final Pattern SAFE_ORDER_ITEM = Pattern.compile("(?i)\\s*[A-Za-z_][A-Za-z0-9_]{0,63}(\\s+(asc|desc))?\\s*");

    /** 反引号 / 美元符号 / 问号 / 分号 / 反斜杠视为非法 */
    private static final Pattern ILLEGAL_CHARS = Pattern.compile("[`$?;\\\\]");

    /**
     * Supplies the routeKey whitelist used by exportByTable and the form-number to entity-id
     * lookup used by exportByObject.
     */
    private final KsqlMetaService metaService;

    /**
     * Builds its own KsqlMetaService; the other constructor takes a prepared one instead.
     */
    public KsqlExportService() {
        this.metaService = new KsqlMetaService();
    }

    /** 可注入 KsqlMetaService 的构造器 */
    public KsqlExportService(KsqlMetaService metaService) {
        this.metaService = metaService;
    }

    /**
     * Export script by table.
     */
    public KsqlExportResult exportByTable(KsqlExportByTableParam param) {
        if (param == null) {
            return KsqlExportResult.fail("KSQL_PARAM_NULL", "param is required");
        }
        // Route, table and field values are trimmed before checking, while where and orderBy are
        // validated and passed on exactly as sent.
        String routeKey = trim(param.getRouteKey());
        String tableName = trim(param.getTableName());
        String fields = trim(param.getFields());
        if (StringUtils.isBlank(routeKey) || StringUtils.isBlank(tableName) || StringUtils.isBlank(fields)) {
            return KsqlExportResult.fail("KSQL_PARAM_MISSING", "routeKey/tableName/fields is required");
        }
        // The route is checked before any identifier, so an unlisted route fails with
        // DBROUTE_INVALID even when other values are also bad.
        if (!metaService.isRouteAllowed(routeKey)) {
            return KsqlExportResult.fail("DBROUTE_INVALID", "routeKey not in allowed list: " + routeKey);
        }
        // 最小加固：tableName / fields / where / orderBy 正向校验
        if (!isSafeIdentifier(tableName)) {
            return KsqlExportResult.fail("KSQL_TABLE_INVALID", "tableName contains illegal characters");
        }
        // Checks run in a fixed order (table, fields, where, orderBy), and the first failure is
        // returned with its own code; a null where or orderBy passes.
        String fieldsValidationError = validateFields(fields);
        if (fieldsValidationError != null) {
            return KsqlExportResult.fail("KSQL_FIELDS_INVALID", fieldsValidationError);
        }
        String whereValidationError = validateWhereClause(param.getWhere());
        if (whereValidationError != null) {
            return KsqlExportResult.fail("KSQL_WHERE_INVALID", whereValidationError);
        }
        String orderValidationError = validateOrderBy(param.getOrderBy());
        if (orderValidationError != null) {
            return KsqlExportResult.fail("KSQL_ORDER_INVALID", orderValidationError);
        }

        // A null genBatchSql means single-statement mode; the batch size is clamped even when it
        // is not used.
        boolean genBatchSql = Boolean.TRUE.equals(param.getGenBatchSql());
        int batchSize = clampBatchSize(param.getBatchSize());
        String where = nullToEmpty(param.getWhere());
        String orderBy = nullToEmpty(param.getOrderBy());
        String headerDesc = nullToEmpty(param.getHeaderDesc());

        // The script name falls back to the table name when no file name is given.
        String scriptName = StringUtils.isBlank(param.getFileName()) ? tableName : trim(param.getFileName());

        try {
            Map<String, String> xmlFilesAcc = new LinkedHashMap<>();
            // No delete conditions are supplied for a table export; the builder's map carries the
            // script under "sql" and attachments under "xml" or "xmls".
            Map<String, Object> result = genPreInsertSql(routeKey, tableName, fields, where, Collections.emptySet(),
                    orderBy, headerDesc, genBatchSql, batchSize);
            String sql = (String) result.get("sql");
            collectXmlAttachments(result, xmlFilesAcc);
            return buildScriptResult(scriptName, sql, Collections.singletonList(tableName), xmlFilesAcc);
        } catch (Throwable t) {
            // Log full throwable for troubleshooting; response only returns sanitized details.
            log.error("exportByTable failed: routeKey={}, table={}", routeKey, tableName, t);
            // Catching Throwable keeps builder or database failures, Errors included, from
            // escaping; the full throwable is only logged and the caller sees the sanitized
            // message.
            return KsqlExportResult.fail("KSQL_EXPORT_FAIL", sanitizeErrorMessage(t));
        }
    }

    /**
     * Export script by dynamic object (bill).
     */
    public KsqlExportResult exportByObject(KsqlExportByObjectParam param) {
        if (param == null) {
            return KsqlExportResult.fail("KSQL_PARAM_NULL", "param is required");
        }
        String formNumber = trim(param.getFormNumber());
        String ids = trim(param.getIds());
        if (StringUtils.isBlank(formNumber) || StringUtils.isBlank(ids)) {
            return KsqlExportResult.fail("KSQL_PARAM_MISSING", "formNumber/ids is required");
        }
        // 最小加固：ids 仅允许字母/数字/下划线/逗号/单引号/空格，且长度受限
        String idsValidationError = validateIds(ids);
        if (idsValidationError != null) {
            return KsqlExportResult.fail("KSQL_IDS_INVALID", idsValidationError);
        }
        // Ids are checked before the form lookup, so bad ids fail with KSQL_IDS_INVALID even for
        // an unknown form.
        String entityId = metaService.resolveEntityIdByFormNumber(formNumber);
        if (StringUtils.isBlank(entityId)) {
            return KsqlExportResult.fail("KSQL_FORM_NOT_FOUND", "form not found: " + formNumber);
        }

        boolean genBatchSql = Boolean.TRUE.equals(param.getGenBatchSql());
        int batchSize = clampBatchSize(param.getBatchSize());
        // A blank rule defaults to "1", so only an explicit "0" sets match-by-FPKID; "1" or "2"
        // leave it false.
        boolean multiLangMatchByFPKID = MULTILANG_DELETEBYPKID
                .equals(StringUtils.isBlank(param.getMultiLangMatchRule()) ? "1" : param.getMultiLangMatchRule());
        String headerDesc = nullToEmpty(param.getHeaderDesc());

        String scriptName = StringUtils.isBlank(param.getFileName()) ? formNumber : trim(param.getFileName());

        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            // LinkedHashMap keeps the metadata's entity order for the appended scripts; a
            // multi-basedata property whose name equals an existing entity key replaces that
            // entry.
            Map<String, IDataEntityType> allEntities = new LinkedHashMap<>(16);
            allEntities.putAll(dataEntityType.getAllEntities());
            // 多基础资料字段的 DynamicObjectCollection 也作为子表导出
            for (IDataEntityProperty property : dataEntityType.getProperties()) {
                if (property instanceof MulBasedataProp) {
                    allEntities.put(property.getName(), ((MulBasedataProp) property).getItemType());
                }
            }

            StringBuilder sqlList = new StringBuilder();
            List<String> tables = new ArrayList<>();
            Map<String, String> xmlFilesAcc = new LinkedHashMap<>();
            int exportedCount = 0;

            // An entity is exported only when it has an alias; its locale properties are checked
            // separately with the entity's own name as parent, so a locale table can be exported
            // even when its owner is not.
            for (Map.Entry<String, IDataEntityType> e : allEntities.entrySet()) {
                IDataEntityType entityType = e.getValue();
                if (StringUtils.isNotBlank(entityType.getAlias())) {
                    // A top-level entity has no parent and is passed with an empty parent name.
                    String parentName = entityType.getParent() == null ? "" : entityType.getParent().getName();
                    if (genSqlForOneEntity(sqlList, entityId, parentName, e.getKey(), ids, headerDesc, genBatchSql,
                            batchSize, multiLangMatchByFPKID, tables, xmlFilesAcc)) {
                        exportedCount++;
                    }
                }

                for (IDataEntityProperty property : entityType.getProperties()) {
                    if (property instanceof DynamicLocaleProperty) {
                        IDataEntityType localeItem = ((DynamicLocaleProperty) property).getItemType();
                        if (StringUtils.isNotBlank(localeItem.getAlias())) {
                            if (genSqlForOneEntity(sqlList, entityId, entityType.getName(), property.getName(), ids,
                                    headerDesc, genBatchSql, batchSize, multiLangMatchByFPKID, tables, xmlFilesAcc)) {
                                exportedCount++;
                            }
                        }
                    }
                }
            }

            // exportedCount counts entities that produced at least one script, not tables; zero
            // means each entity lacked an alias, got a blank where or produced no SQL.
            if (exportedCount == 0) {
                return KsqlExportResult.fail("KSQL_NO_TABLE", "no table exported for form: " + formNumber);
            }
            return buildScriptResult(scriptName, sqlList.toString(), tables, xmlFilesAcc);
        } catch (Throwable t) {
            // Log full throwable for troubleshooting; response only returns sanitized details.
            log.error("exportByObject failed: formNumber={}", formNumber, t);
            return KsqlExportResult.fail("KSQL_EXPORT_FAIL", sanitizeErrorMessage(t));
        }
    }

    private boolean genSqlForOneEntity(StringBuilder sqlList, String mainEntityId, String parentEntityId,
            String entityPropKey, String ids, String headerDescBase, boolean genBatchSql, int batchSize,
            boolean multiLangMatchByFPKID, List<String> tableAcc, Map<String, String> xmlFilesAcc) {
        // KSQLExpTable supplies the where clause, field list, physical table name and route for
        // one entity, derived from the main entity, parent name and property key.
        KSQLExpTable ksqlExpTable = new KSQLExpTable(mainEntityId, parentEntityId, entityPropKey);
        String where = ksqlExpTable.getWhere(ids);
        // A blank where skips this entity without error, and the caller does not count it.
        if (StringUtils.isBlank(where)) {
            return false;
        }
        Set<String> deleteSqlWhere = Collections.emptySet();

        // Fields are grouped by table group, each group giving one physical table; e.g. fid and
        // fname in group "" plus fdesc in group "l" give "fid,fname" on the main table and "fdesc"
        // on main_l. HashMap sets no order among the groups.
        Map<String, StringBuilder> mapSelectField = new HashMap<>(16);
        List<?> fields = ksqlExpTable.getFields();
        if (fields == null || fields.isEmpty()) {
            return false;
        }
        for (Object field : fields) {
            // Field objects are read reflectively; a null group becomes "" (the main table) and a
            // blank field name is left out, though its group still gets a builder.
            String fieldName = reflectGetString(field, "getFieldName");
            String tableGroup = reflectGetString(field, "getTableGroup");
            if (tableGroup == null) {
                tableGroup = "";
            }
            StringBuilder sb = mapSelectField.get(tableGroup);
            if (sb == null) {
                sb = new StringBuilder();
                mapSelectField.put(tableGroup, sb);
            }
            if (StringUtils.isNotBlank(fieldName)) {
                sb.append(fieldName).append(',');
            }
        }

        boolean appended = false;
        String mainTableName = ksqlExpTable.tableName();
        String dbRouteKey = ksqlExpTable.getDbRouteKey();
        for (Map.Entry<String, StringBuilder> kv : mapSelectField.entrySet()) {
            StringBuilder selectFields = kv.getValue();
            // A group whose field names were all blank is skipped here.
            if (selectFields.length() == 0) {
                continue;
            }
            // Removes the trailing comma left by the append loop.
            selectFields.deleteCharAt(selectFields.length() - 1);
            String tableName = buildTableName(mainTableName, kv.getKey());
            // The description is headerDesc (when present), route, main table name and the raw
            // ids, joined by spaces.
            String desc = (StringUtils.isBlank(headerDescBase) ? "" : headerDescBase + " ") + dbRouteKey + " "
                    + mainTableName + " " + ids;
            Map<String, Object> map = genPreInsertSql(dbRouteKey, tableName, selectFields.toString(), where,
                    deleteSqlWhere, "", desc, genBatchSql, batchSize);
            String sql = (String) map.get("sql");
            // Only non-blank scripts are appended and recorded, so tableAcc lists exactly the
            // tables present in the script.
            if (StringUtils.isNotBlank(sql)) {
                sqlList.append(sql);
                tableAcc.add(tableName);
                appended = true;
                collectXmlAttachments(map, xmlFilesAcc);
            }
        }
        return appended;
    }

    private Map<String, Object> genPreInsertSql(String dbRouteKey, String tableName, String selectFields, String where,
            Set<String> deleteSqlWhere, String orderField, String desc, boolean genBatchSql, int batchSize) {
        // Chooses the batched builder, sized by the clamped batchSize, or the single-statement
        // builder; both take the same arguments and return a map that callers read through "sql",
        // "xml" and "xmls".
        DBRoute route = DBRoute.of(dbRouteKey);
        if (genBatchSql) {
            BatchPreInsDataScriptBuilder builder = new BatchPreInsDataScriptBuilder(batchSize);
            return builder.genInsertSQLScript(route, tableName, selectFields, where, orderField, desc);
        }
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        return builder.genInsertSQLScript(route, tableName, selectFields, where, orderField, desc);
    }

    // ===================== Helpers =====================

    private static String buildTableName(String tableName, String tableGroup) {
        // E.g. t_meta_form with group l gives t_meta_form_l; a blank group keeps the main name.
        if (StringUtils.isBlank(tableGroup)) {
            return tableName;
        }
        return tableName + "_" + tableGroup;
    }

    private static KsqlExportResult buildScriptResult(String scriptName, String sql, List<String> tables,
            Map<String, String> xmlFiles) {
        // A null script is treated as empty.
        if (sql == null) {
            sql = "";
        }
        // The -1 limit keeps trailing empty strings, so "a\nb\n" counts as 3 lines, while an empty
        // script splits to one empty string and is counted as 0 with an empty preview.
        String[] lines = sql.split("\\r?\\n", -1);
        int total = lines.length == 1 && lines[0].isEmpty() ? 0 : lines.length;
        int previewCount = Math.min(total, MAX_PREVIEW_LINES);
        List<String> preview = Arrays.asList(Arrays.copyOfRange(lines, 0, previewCount));

        // The full script, not the preview, is encoded as UTF-8 Base64; an empty attachment map is
        // reported as null and a null table list as empty.
        String base64 = Base64.getEncoder().encodeToString(sql.getBytes(StandardCharsets.UTF_8));
        return KsqlExportResult.success(scriptName, base64, total, preview,
                tables == null ? Collections.<String>emptyList() : tables,
                (xmlFiles == null || xmlFiles.isEmpty()) ? null : xmlFiles);
    }

    private static void collectXmlAttachments(Map<String, Object> map, Map<String, String> xmlFilesAcc) {
        if (map == null || xmlFilesAcc == null) {
            return;
        }
        // A single attachment map under "xml" and a list of maps under "xmls" are both merged;
        // values of other types are ignored.
        Object xml = map.get("xml");
        if (xml instanceof Map) {
            mergeXmlMap((Map<?, ?>) xml, xmlFilesAcc);
        }
        Object xmls = map.get("xmls");
        if (xmls instanceof List) {
            for (Object o : (List<?>) xmls) {
                if (o instanceof Map) {
                    mergeXmlMap((Map<?, ?>) o, xmlFilesAcc);
                }
            }
        }
    }

    private static void mergeXmlMap(Map<?, ?> src, Map<String, String> dest) {
        for (Map.Entry<?, ?> e : src.entrySet()) {
            // Null keys are dropped; a later entry with the same key replaces the earlier one in
            // the accumulator.
            if (e.getKey() == null) {
                continue;
            }
            Object v = e.getValue();
            String text = null;
            // StringWriter, other CharSequences and any other non-null value all end up as their
            // toString text, stored as UTF-8 Base64; null values are skipped.
            if (v instanceof StringWriter) {
                text = v.toString();
            } else if (v instanceof CharSequence) {
                text = v.toString();
            } else if (v != null) {
                text = String.valueOf(v);
            }
            if (text != null) {
                dest.put(String.valueOf(e.getKey()),
                        Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    private static int clampBatchSize(Integer size) {
        if (size == null) {
            // Null gives the default 1000; out-of-range values are pinned, e.g. 0 becomes 1 and
            // 9000 becomes 5000.
            return 1000;
        }
        int v = size;
        if (v < MIN_BATCH_SIZE) {
            return MIN_BATCH_SIZE;
        }
        if (v > MAX_BATCH_SIZE) {
            return MAX_BATCH_SIZE;
        }
        return v;
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }


    /** 最小加固：标识符安全校验（字母/下划线开头，字母/数字/下划线组成，长度 1..64） */
    private static boolean isSafeIdentifier(String s) {
        // The pattern allows 1 to 64 characters, e.g. t_sys_user passes while dbo.t_user or t-user
        // fail.
        return s != null && SAFE_IDENT.matcher(s).matches();
    }

    /**
     * 注意：fields 安全校验 — 不能为空；按逗号拆分后，每项必须是安全标识符或单个 *；数量不超 {@link #MAX_FIELDS_COUNT}。
     * @return null 表示合法；否则返回错误消息，由调用方写入 KsqlExportResult
     */
    private static String validateFields(String fields) {
        if (StringUtils.isBlank(fields)) {
            return "fields is required";
        }
        // String.split drops trailing empty strings, so "fid,fname," passes as two entries while
        // "fid,,fname" fails on its empty middle entry.
        String[] parts = fields.split(",");
        if (parts.length > MAX_FIELDS_COUNT) {
            return "fields count exceeds limit: " + MAX_FIELDS_COUNT;
        }
        for (String p : parts) {
            String token = p == null ? "" : p.trim();
            if (token.isEmpty()) {
                return "fields contains empty item";
            }
            // Each entry must be a bare identifier or a lone *, so "a.fid" or "count(*)" are
            // rejected.
            if (!SAFE_FIELD.matcher(token).matches()) {
                return "fields contains illegal item: " + token;
            }
        }
        return null;
    }

    /**
     * 注意：where 安全校验 — 长度上限、危险令牌、非法字符、嵌套括号均拒绝。
     * @return null 表示合法；否则返回错误消息
     */
    private static String validateWhereClause(String where) {
        // A null where is allowed, and an empty one passes every check below.
        if (where == null) {
            return null;
        }
        if (where.length() > MAX_WHERE_LEN) {
            return "where length exceeds limit: " + MAX_WHERE_LEN;
        }
        // Tokens are matched anywhere, including inside quoted literals, so "fname = 'from x'" is
        // rejected.
        if (DANGEROUS_TOKENS.matcher(where).find()) {
            return "where contains dangerous tokens";
        }
        if (ILLEGAL_CHARS.matcher(where).find()) {
            return "where contains illegal characters";
        }
        // Parentheses more than two levels deep are rejected.
        if (hasNestedParens(where)) {
            return "where contains nested parentheses";
        }
        return null;
    }

    /**
     * 注意：orderBy 安全校验 — 长度上限、危险令牌、非法字符、嵌套括号，按逗号拆分后每项必须匹配 SAFE_ORDER_ITEM。
     * @return null 表示合法；否则返回错误消息
     */
    private static String validateOrderBy(String orderBy) {
        if (orderBy == null) {
            return null;
        }
        if (orderBy.length() > MAX_ORDER_LEN) {
            return "orderBy length exceeds limit: " + MAX_ORDER_LEN;
        }
        // Length is checked before the blank test, so 600 spaces are rejected while a short blank
        // string passes.
        if (orderBy.trim().isEmpty()) {
            return null;
        }
        if (DANGEROUS_TOKENS.matcher(orderBy).find()) {
            return "orderBy contains dangerous tokens";
        }
        if (ILLEGAL_CHARS.matcher(orderBy).find()) {
            return "orderBy contains illegal characters";
        }
        if (hasNestedParens(orderBy)) {
            return "orderBy contains nested parentheses";
        }
        // E.g. "fid desc, fnumber" passes as two items, while "fid desc desc" or "t.fid" fail.
        for (String p : orderBy.split(",")) {
            if (!SAFE_ORDER_ITEM.matcher(p).matches()) {
                return "orderBy contains illegal item: " + p;
            }
        }
        return null;
    }

    /** 注意：括号深度扫描，>MAX_PAREN_DEPTH 拒绝 */
    private static boolean hasNestedParens(String s) {
        if (s == null) {
            return false;
        }
        // Tracks open depth and ignores a ')' at depth 0, so "a)(b" reaches depth 1; "(a and (b or
        // c))" peaks at 2 and passes, "(((x)))" is rejected on its third '('.
        int depth = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '(') {
                if (++depth > MAX_PAREN_DEPTH) {
                    return true;
                }
            } else if (c == ')' && depth > 0) {
                depth--;
            }
        }
        return false;
    }

    /** 允许的最大括号嵌套深度 */
    private static final int MAX_PAREN_DEPTH = 2;

    /**
     * Response-safe error message.
     * Remove sensitive credentials and truncate overly long stack/info.
     */
    private static String sanitizeErrorMessage(Throwable t) {
        // Scrubbing runs in order: key=value credentials masked, everything from the first SQL
        // verb onward replaced, optimizer hints removed, then the text cut to 200 characters plus
        // "...".
        String raw = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (raw.isEmpty()) {
            return "KSQL export failed, please check parameters";
        }
        // E.g. "dbpwd: abc123, retry" becomes "dbpwd=[masked], retry"; the key keeps its original
        // case.
        String scrubbed = raw.replaceAll("(?i)(tenantid|accountid|userid|dbkey|dbuser|dbpwd|password|token)\\s*[=:]\\s*[^,;\\s]+",
                "$1=[masked]");
        // E.g. "bad value near select f from t" becomes "bad value near [sql omitted]".
        scrubbed = scrubbed.replaceAll("(?is)\\b(select|insert|update|delete|merge)\\b[\\s\\S]*", "[sql omitted]");
        scrubbed = scrubbed.replaceAll("/\\*\\+[^*]*\\*/", "");
        if (scrubbed.length() > 200) {
            scrubbed = scrubbed.substring(0, 200) + "...";
        }
        scrubbed = scrubbed.trim();
        // A message that scrubs down to whitespace falls back to the generic text.
        return scrubbed.isEmpty() ? "KSQL export failed, please check parameters" : scrubbed;
    }

    /** ids 允许的字符：字母/数字/下划线/逗号/单引号/空格 */
    private static final Pattern LOCAL_SAFE_SELECT_IDS = Pattern.compile("[\\w,' ]+");
    /** ids 长度上限 */
    private static final int LOCAL_MAX_SELECT_IDS_LEN = 4000;

    /**
     * ids 安全校验：长度上限与字符白名单。
     * @return null 表示合法；否则返回错误消息
     */
    private static String validateIds(String ids) {
        // Null passes here; exportByObject rejects blank ids before calling this.
        if (ids == null) {
            return null;
        }
        if (ids.length() > LOCAL_MAX_SELECT_IDS_LEN) {
            return "ids length exceeds limit: " + LOCAL_MAX_SELECT_IDS_LEN;
        }
        // Without the Unicode flag \w means ASCII letters, digits and underscore, so "1001,'A_2',
        // 1003" passes while a hyphen or non-ASCII character fails.
        if (!LOCAL_SAFE_SELECT_IDS.matcher(ids).matches()) {
            return "ids contains illegal characters or format";
        }
        return null;
    }

    /** Defensive reflective access: if the getter is missing or fails, return null and log at debug level. */
    private static String reflectGetString(Object target, String getter) {
        Method m = null;
        try {
            // getDeclaredMethod only finds a no-argument method declared on the object's own
            // class, not an inherited one; any failure is logged at debug and yields null.
            m = target.getClass().getDeclaredMethod(getter);
            m.setAccessible(true);
            Object v = m.invoke(target);
            return v == null ? null : v.toString();
        } catch (Throwable t) {
            log.debug("reflectGetString failed: {}", getter, t);
            return null;
        } finally {
            if (m != null) {
                // Access is reset after the call, whether or not it succeeded.
                m.setAccessible(false);
            }
        }
    }
}
