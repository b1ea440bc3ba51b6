/*
 * Merges table definitions produced by an AI dialogue into the table list already built for a PDM
 * data model, and builds the response data sent back afterwards. mergeTableAps is the entry point:
 * it matches tables by upper-cased name, runs the column rules on new tables and new columns, and
 * hands matched pairs to applyTableApChanges. That method merges columns, then indexes, then
 * reparents every child entity. Existing TableAp, ColumnAp and IndexAp objects are changed in
 * place, so callers that hold them see the edits. validateTableAps can then check the id/parentId
 * chain, and the remaining helpers shape SQL previews and the submit response.
 */
package kd.bos.designer.ai.webapi.pdm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;

/**
 * PDM 对话helper
 *
 */
class PDMLogicHelper {

    /**
     * Used only by mergeColumns, which logs each column attribute it overwrites at info level.
     */
    private static final Log log = LogFactory.getLog(PDMLogicHelper.class);
    /**
     * Resource project id passed to every ResManager.loadKDString call, so all warning and message
     * texts are looked up under the same project.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    /**
     * Private constructor because every member is static and the class is never instantiated.
     */
    private PDMLogicHelper(){}

    // ==================== 表级合并策略 ====================

    static List<TableAp> mergeTableAps(List<TableAp> currentTableAps,
                                               List<TableAp> incomingTableAps,
                                               String packageId,
                                               List<String> skippedTableNames) {
        // Passing null for warnings turns off warning collection only. applyColumnRules still
        // upper-cases column names and fills in defaults, and validateTableName returns before
        // checking anything.
        return mergeTableAps(currentTableAps, incomingTableAps, packageId, skippedTableNames, null);
    }

    /**
     * 合并 TableAp 列表到现有列表（D→M/U 合并策略）
     * <p>
     * 判断逻辑（按 tableName 判断，忽略大小写）：
     * 1. tableName 不存在 → 新增
     * 2. tableName 已存在 → 字段级覆盖：columnName 相同则覆盖（类型变更也自动修正）
     * 3. tableName 为 null → 跳过，记录到 skippedTableNames
     *
     * @param currentTableAps 当前已构建的 TableAp 列表（可能为 null，首次生成时）
     * @param incomingTableAps 本次 AI 返回的新 TableAp 列表
     * @param packageId 包ID，用于设置新表的 parentId
     * @param skippedTableNames 输出参数：被跳过的表名列表（tableName 为 null 时）
     * @return 合并后的 TableAp 列表（新有旧无 → 新增；新有旧有 → 覆盖；新无旧有 → 保留；新无旧无 → 跳过）
     */
    static List<TableAp> mergeTableAps(List<TableAp> currentTableAps,
                                               List<TableAp> incomingTableAps,
                                               String packageId,
                                               List<String> skippedTableNames,
                                               List<String> warnings) {
        // Lookup of the current tables by upper-cased tableName, so "t_order" and "T_ORDER" hit
        // the same entry. Current tables with a null name cannot be matched but still end up in
        // the result.
        Map<String, TableAp> existingMap = new HashMap<>();
        if (currentTableAps != null) {
            for (TableAp tableAp : currentTableAps) {
                if (tableAp.getTableName() != null) {
                    existingMap.put(tableAp.getTableName().toUpperCase(), tableAp);
                }
            }
        }
        List<TableAp> newTables = new ArrayList<>();
        // Incoming tables are never added to existingMap. Two incoming tables with the same name
        // that is not already present therefore both become new tables, while an incoming name
        // that is present is merged into the existing object each time it appears.
        for (TableAp incoming : incomingTableAps) {
            if (incoming.getTableName() == null) {
                if (skippedTableNames != null) {
                    // Adds a null entry, not a name, for each skipped table, so only the list's
                    // size tells the caller how many were skipped.
                    skippedTableNames.add(null);
                }
                continue;
            }
            TableAp existing = existingMap.get(incoming.getTableName().toUpperCase());
            if (existing != null) {
                // tableName 已存在 → 字段级覆盖（已有字段跳过规则校验）
                Map<String, ColumnAp> existingColIndex = PDMLogicHelper.buildColumnIndex(existing.getColumns());
                applyFieldRulesForExistingTable(existingColIndex, incoming.getColumns(), warnings);
                applyTableApChanges(existing, incoming);
            } else {
                // 新表 → 字段级规则校验，用 packageId 覆盖 parentId，修复子实体 id 层级
                applyFieldRulesForNewTable(incoming, warnings);
                // A new table always takes packageId as parent, whatever parentId it arrived with.
                // fixChildParentIds then points its columns, indexes and primary key at the
                // table's own id.
                incoming.setParentId(packageId);
                PDMLogicHelper.fixChildParentIds(incoming);
                newTables.add(incoming);
            }
        }
        // 合并结果 = 旧表（全部覆盖后）+ 新表
        List<TableAp> result = new ArrayList<>();
        if (currentTableAps != null) {
            result.addAll(currentTableAps);
        }
        result.addAll(newTables);
        return result;
    }

    /**
     * 将本次合并的 incoming 数据应用到 existing 表上
     * <p>
     * 规则：
     * 1. columns：columnName 相同 → 覆盖（包括类型变更）；新列 → 追加
     * 2. indexes：同 indexName → 替换；新索引 → 追加
     * 3. primaryKey：如果 incoming 带了主键且 existing 没有，则设置
     * 4. 表级字段（name, comment, description, allowDict, version）更新
     */
    static void applyTableApChanges(TableAp existing, TableAp incoming) {
        // 1. 合并 columns（按 columnName 覆盖/追加）
        List<ColumnAp> mergedColumns = PDMLogicHelper.mergeColumns(
                existing.getColumns(), incoming.getColumns());
        // Columns must be merged and stored first, because the id map built next must reflect the
        // merged columns that the index references will point to.
        existing.setColumns(mergedColumns);

        // 构建合并后的列名→最新列ID映射（用于索引引用 remap）
        Map<String, String> colNameToActualId = PDMLogicHelper.buildColumnNameToIdMap(mergedColumns);

        // 2. 合并 indexes（按 indexName 替换/追加）
        List<IndexAp> mergedIndexes = PDMLogicHelper.mergeIndexes(
                existing.getIndexs(), incoming.getIndexs(), colNameToActualId);
        // The merged index list replaces the old one. Incoming index refs have already been
        // remapped to the merged column ids inside mergeIndexes.
        existing.setIndexs(mergedIndexes);

        // 3. 主键：existing 没有 → 用 incoming 的
        if (existing.getPrimaryKey() == null) {
            // An existing primary key is never replaced, even when incoming carries a different
            // one. If neither has a key, the key stays null.
            existing.setPrimaryKey(incoming.getPrimaryKey());
        }
        // 修复所有子实体的 parentId（columns/indexs/pk）
        PDMLogicHelper.fixChildParentIds(existing);

        // 4. 表级字段更新（用 incoming 的非 null 值覆盖）
        if (incoming.getName() != null) {
            existing.setName(incoming.getName());
        }
        if (incoming.getComment() != null) {
            existing.setComment(incoming.getComment());
        }
        if (incoming.getDescription() != null) {
            existing.setDescription(incoming.getDescription());
        }
        // Unlike name, comment and description, allowDict and version are copied every time.
        // Whatever incoming holds, including a default false or null, overwrites the existing
        // values.
        existing.setAllowDict(incoming.isAllowDict());
        existing.setVersion(incoming.getVersion());
        // sourceTableId 用 incoming 的覆盖
        if (incoming.getSourceTableId() != null) {
            existing.setSourceTableId(incoming.getSourceTableId());
        }
        // 标记该表已修改
        existing.setModified(true);
    }

    // ==================== 子实体 ID 层级修复 ====================

    /**
     * 构建 columnName（大写）→ ColumnAp ID 映射
     */
    private static Map<String, String> buildColumnNameToIdMap(List<ColumnAp> columns) {
        Map<String, String> map = new HashMap<>();
        if (columns != null) {
            for (ColumnAp col : columns) {
                if (col.getColumnName() != null && col.getId() != null) {
                    // Columns missing a name or id are left out. A later duplicate name
                    // (case-insensitive) overwrites the earlier entry, so the last column with
                    // that name wins.
                    map.put(col.getColumnName().toUpperCase(), col.getId());
                }
            }
        }
        return map;
    }

    /**
     * 修复 TableAp 下所有子实体的 parentId，使其指向正确的直接父实体
     * <pre>
     * 子：table.columns/indexes/primaryKey.parentId = table.id
     * 孙：indexColumnAps.parentId/pkColumnList.parentId = index.id / primKey.id
     * </pre>
     *
     * @param table 表
     */
    static void fixChildParentIds(TableAp table) {
        String tableId = table.getId();
        // Without a table id there is nothing to point children at, so the whole table is left
        // unchanged, including its index and key refs.
        if (tableId == null) {
            return;
        }
        if (table.getColumns() != null) {
            for (ColumnAp col : table.getColumns()) {
                col.setParentId(tableId);
            }
        }
        if (table.getIndexs() != null) {
            for (IndexAp idx : table.getIndexs()) {
                idx.setParentId(tableId);
                // Index refs are reparented only when the index itself has an id. Otherwise they
                // keep their old parentId and the null shows up later in validateTableAps.
                if (idx.getId() != null && idx.getIndexColumnAps() != null) {
                    for (RefColumnAp ref : idx.getIndexColumnAps()) {
                        ref.setParentId(idx.getId());
                    }
                }
            }
        }
        PrimaryKeyAp pk = table.getPrimaryKey();
        if (pk != null) {
            pk.setParentId(tableId);
            // Same rule for the primary key: its column refs are only reparented when the key has
            // an id.
            if (pk.getId() != null && pk.getPkColumnList() != null) {
                for (RefColumnAp ref : pk.getPkColumnList()) {
                    ref.setParentId(pk.getId());
                }
            }
        }
    }

    // ==================== 字段级合并策略 ====================

    private static final Pattern TABLE_NAME_PATTERN =
            Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

    /**
     * 新表合并前的字段级规则校验（原地修改，只记警告）
     * <ul>
     *   <li>表名：命名规范校验</li>
     *   <li>CHAR/VARCHAR2：自动补充缺省长度和默认值</li>
     *   <li>数值类型：补充默认值</li>
     *   <li>DECIMAL：补充长度精度</li>
     *   <li>BLOB/CLOB：处理非空约束</li>
     * </ul>
     */
    static void applyFieldRulesForNewTable(TableAp table, List<String> warnings) {
        if (table == null) {
            return;
        }
        // 表名命名校验
        validateTableName(table.getTableName(), warnings);
        if (table.getColumns() != null) {
            for (ColumnAp col : table.getColumns()) {
                applyColumnRules(col, warnings);
            }
        }
    }

    /**
     * 已有表合并前的字段级规则校验（原地修改，只记警告）
     * <p>仅对新增字段执行规则；已存在字段跳过（覆盖由调用方处理）</p>
     */
    static void applyFieldRulesForExistingTable(
            Map<String, ColumnAp> existingColumns,
            List<ColumnAp> incomingColumns,
            List<String> warnings) {
        // A null incoming column list means no new columns, so no rules run.
        if (incomingColumns == null) {
            return;
        }
        for (ColumnAp col : incomingColumns) {
            String colName = col.getColumnName();
            if (colName == null) {
                // Columns without a name get no rules here, and mergeColumns will add them as new
                // columns without ever checking them.
                continue;
            }
            // 已存在的字段跳过规则校验（覆盖由 mergeColumns 处理）
            if (existingColumns != null && existingColumns.containsKey(colName.toUpperCase())) {
                continue;
            }
            // 新增字段 → 执行规则
            applyColumnRules(col, warnings);
        }
    }

    /**
     * 单个字段的规则校验（原地修改 col，记录警告）
     * <p>列名转大写，补充缺省长度/默认值/精度，大对象取消非空约束</p>
     */
    private static void applyColumnRules(ColumnAp col, List<String> warnings) {
        if (col == null) {
            return;
        }
        // The rule chain is chosen by the DataType resolved from the column's numeric type code. A
        // later rule can see values an earlier one filled in.
        DataType dataType = DataType.valueOf(col.getColunmType());
        String colName = col.getColumnName() != null ? col.getColumnName() : "UNKNOWN";
        if (col.getColumnName() != null && !col.getColumnName().equals(col.getColumnName().toUpperCase())) {
            // Column names are always stored upper-cased after this, which keeps them aligned with
            // the upper-cased lookup keys used throughout the merge.
            col.setColumnName(col.getColumnName().toUpperCase());
        }
        // CHAR/VARCHAR2：补充缺省长度和默认值
        if (dataType.isCharType()) {
            boolean wasModified = false;
            // A length of zero or below counts as unspecified and becomes 255. An explicit length
            // such as 50 is kept.
            if (col.getColumnLength() <= 0) {
                col.setColumnLength(255);
                wasModified = true;
            }
            if (col.getColumnDef() == null) {
                // The default stored is a quoted single-space literal, not an empty string. One
                // warning covers both fills.
                col.setColumnDef("' '");
                wasModified = true;
            }
            if (wasModified && warnings != null) {
                warnings.add(String.format(
                        ResManager.loadKDString("字段 %1$s 为字符型，已自动补充缺省长度/默认值。",
                                "PDMLogicHelper_0", BOS_DESIGNER_AI), colName));
            }
        }
        // INT/INTEGER/DECIMAL 等数值类型：补充默认值为 0
        String dtName = dataType == null ? "" : dataType.name().toUpperCase();
        // Numeric types are found by substring match on the enum name, so any name containing INT,
        // DECIMAL, NUMERIC, FLOAT or DOUBLE gets a "0" default. DECIMAL therefore passes through
        // this rule as well as the one below.
        boolean isNumericType = dtName.contains("INT") || dtName.contains("DECIMAL")
                || dtName.contains("NUMERIC") || dtName.contains("FLOAT")
                || dtName.contains("DOUBLE");
        if (isNumericType) {
            boolean wasModified = false;
            if (col.getColumnDef() == null) {
                col.setColumnDef("0");
                wasModified = true;
            }
            if (wasModified && warnings != null) {
                warnings.add(String.format(
                        ResManager.loadKDString("字段 %1$s 为数值型，已自动补充默认值为 0。",
                                "PDMLogicHelper_1", BOS_DESIGNER_AI), colName));
            }
        }
        // DECIMAL：补充长度精度
        if (dataType == DataType.DECIMAL) {
            // An unspecified DECIMAL becomes (23,10). Precision is overwritten here even if one
            // was given, because length 0 leaves it meaningless.
            if (col.getColumnLength() <= 0) {
                col.setColumnLength(23);
                col.setColumnPrecision(10);
                if (warnings != null) {
                    warnings.add(String.format(
                            ResManager.loadKDString("字段 %1$s 为小数型但未指定长度精度，已设置默认值 (23,10)。",
                                    "PDMLogicHelper_2", BOS_DESIGNER_AI), colName));
                }
            }
            // Precision equal to or above the length is cut to length minus 3. For example (5,5)
            // becomes (5,2), while a length of 3 or less, such as (3,4), gives precision 0.
            if (col.getColumnPrecision() >= col.getColumnLength()) {
                int newPrecision = col.getColumnLength() > 3 ? col.getColumnLength() - 3 : 0;
                col.setColumnPrecision(newPrecision);
                if (warnings != null) {
                    warnings.add(String.format(
                            ResManager.loadKDString("字段 %1$s 小数精度超过长度，已自动调整为 %2$d。",
                                    "PDMLogicHelper_3", BOS_DESIGNER_AI), colName, newPrecision));
                }
            }
        }
        // BLOB/CLOB/NCLOB：取消非空约束
        if ((dataType == DataType.BLOB || dataType == DataType.CLOB || dataType == DataType.NCLOB)
                && col.isNotNull()) {
            col.setNotNull(false);
            if (warnings != null) {
                warnings.add(String.format(
                        ResManager.loadKDString("字段 %1$s 为大对象类型，已自动取消非空约束。",
                                "PDMLogicHelper_4", BOS_DESIGNER_AI), colName));
            }
        }
    }

    /**
     * 校验表名是否符合 PDM 命名规范
     */
    private static void validateTableName(String tableName, List<String> warnings) {
        // With no warnings list there is nothing to report to, so the name is not checked at all.
        if (warnings == null) {
            return;
        }
        // A blank name gets its own message and skips the pattern check. Otherwise the same name
        // would be reported twice.
        if (tableName == null || tableName.trim().isEmpty()) {
            warnings.add(ResManager.loadKDString("表名为空，请检查实体定义。",
                    "PDMLogicHelper_5", BOS_DESIGNER_AI));
            return;
        }
        if (!TABLE_NAME_PATTERN.matcher(tableName).matches()) {
            warnings.add(String.format(
                    ResManager.loadKDString(
                            "表名 '%1$s' 不符合命名规范，应以英文字母开头，只能包含英文字母、数字和下划线。",
                            "PDMLogicHelper_6", BOS_DESIGNER_AI),
                    tableName));
        }
    }

    /**
     * 合并 ColumnAp 列表（供 applyTableApChanges 使用）
     * 新增字段由调用方完成规则校验，此处仅负责覆盖/追加。
     */
    private static List<ColumnAp> mergeColumns(List<ColumnAp> existingCols, List<ColumnAp> incomingCols) {
        // No incoming columns means the existing columns are kept as a copy. Once incoming is
        // non-empty, the result holds incoming columns in incoming order, followed by existing
        // columns not named in incoming.
        if (incomingCols == null || incomingCols.isEmpty()) {
            return existingCols != null ? new ArrayList<>(existingCols) : new ArrayList<>();
        }
        Map<String, ColumnAp> existingIndex = buildColumnIndex(existingCols);
        List<ColumnAp> merged = new ArrayList<>();
        for (ColumnAp incoming : incomingCols) {
            String colName = incoming.getColumnName();
            String colKey = colName != null ? colName.toUpperCase() : null;
            if (colKey != null && existingIndex.containsKey(colKey)) {
                // columnName 已存在 → 用新的覆盖（类型变更也覆盖）
                ColumnAp existing = existingIndex.get(colKey);
                if (incoming.getName() != null) {
                    existing.setName(incoming.getName());
                }
                int oldType = existing.getColunmType();
                int newType = incoming.getColunmType();
                // A type code of 0 in incoming counts as "no type given" and falls through to the
                // attribute-by-attribute branch. For example, existing type 12 with incoming 0
                // keeps 12.
                if (oldType != newType && newType != 0) {
                    existing.setColunmType(newType);
                    existing.setColumnLength(incoming.getColumnLength());
                    existing.setColumnPrecision(incoming.getColumnPrecision());
                    // On a type change, default and NOT NULL are copied as-is, even null or false.
                    // The incoming column has not been through applyColumnRules here, since it
                    // matched an existing column.
                    existing.setColumnDef(incoming.getColumnDef());
                    existing.setNotNull(incoming.isNotNull());
                    log.info(String.format("Column type corrected: %s, type %d->%d", colName, oldType, newType));
                } else {
                    // 类型未变，仅更新可能变化的属性（length/precision/nullable/default）
                    if (incoming.getColumnLength() != existing.getColumnLength()) {
                        log.info(String.format("Column length updated: %s, %d->%d", colName, existing.getColumnLength(), incoming.getColumnLength()));
                        existing.setColumnLength(incoming.getColumnLength());
                    }
                    if (incoming.getColumnPrecision() != existing.getColumnPrecision()) {
                        log.info(String.format("Column precision updated: %s, %d->%d", colName, existing.getColumnPrecision(), incoming.getColumnPrecision()));
                        existing.setColumnPrecision(incoming.getColumnPrecision());
                    }
                    if (incoming.isNotNull() != existing.isNotNull()) {
                        log.info(String.format("Column nullable updated: %s, notNull %b->%b", colName, existing.isNotNull(), incoming.isNotNull()));
                        existing.setNotNull(incoming.isNotNull());
                    }
                    Object incomingDef = incoming.getColumnDef();
                    Object existingDef = existing.getColumnDef();
                    // Objects.equals treats two null defaults as equal. A null incoming default
                    // over a non-null existing one still replaces it, so the default is cleared.
                    if (!Objects.equals(incomingDef, existingDef)) {
                        log.info(String.format("Column defaultValue updated: %s, '%s'->'%s'", colName, existingDef, incomingDef));
                        existing.setColumnDef(incomingDef);
                    }
                }
                merged.add(existing);
            } else {
                // Unmatched incoming columns, including those with a null name, are added as they
                // are. Their rules were already applied by applyFieldRulesForExistingTable.
                merged.add(incoming);
            }
        }
        if (existingCols != null) {
            for (ColumnAp col : existingCols) {
                if (!merged.contains(col)) {
                    merged.add(col);
                }
            }
        }
        return merged;
    }

    /**
     * 合并 IndexAp 列表
     * <p>
     * 规则：indexName 相同 → 覆盖（替换），不存在 → 追加。
     * 覆盖时保留 existing 的 id（指向同一逻辑索引），incoming 的 columnAps 的 refId
     * 按合并后的列名重新映射到最新列ID。
     * 不在 incoming 中且有索引名的 existing 索引保留。
     */
    private static List<IndexAp> mergeIndexes(List<IndexAp> existingIndexes,
                                                     List<IndexAp> incomingIndexes,
                                                     Map<String, String> colNameToActualId) {
        // No incoming indexes means all existing indexes are kept as a copy, including unnamed
        // ones.
        if (incomingIndexes == null || incomingIndexes.isEmpty()) {
            return existingIndexes != null ? new ArrayList<>(existingIndexes) : new ArrayList<>();
        }
        // 构建 existing 索引名索引
        Map<String, IndexAp> existingMap = new HashMap<>();
        if (existingIndexes != null) {
            for (IndexAp idx : existingIndexes) {
                String name = idx.getIndexName();
                if (name != null) {
                    // Index names are matched case-insensitively. Unnamed existing indexes never
                    // get a key and cannot be overwritten.
                    existingMap.put(name.toUpperCase(), idx);
                }
            }
        }
        // 合并：incoming 中有的 → incoming 覆盖 existing；incoming 中没有 → existing 保留
        List<IndexAp> merged = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();
        for (IndexAp incoming : incomingIndexes) {
            String name = incoming.getIndexName();
            String key = name != null ? name.toUpperCase() : null;
            // 列ID映射：旧列ID → 合并后的最新列ID（按列名语义）
            PDMLogicHelper.remapRefColumnIds(incoming.getIndexColumnAps(), colNameToActualId);
            if (key != null) {
                seenKeys.add(key);
                if (existingMap.containsKey(key)) {
                    // 同名索引 → incoming 覆盖 existing，但保留 existing 的 id
                    IndexAp existing = existingMap.get(key);
                    // Unique and cluster flags always come from incoming, while the existing name
                    // is only filled when it was null. The existing id is kept so the index keeps
                    // its identity.
                    existing.setUnique(incoming.isUnique());
                    existing.setCluster(incoming.isCluster());
                    existing.setIndexColumnAps(incoming.getIndexColumnAps());
                    if (incoming.getName() != null && existing.getName() == null) {
                        existing.setName(incoming.getName());
                    }
                    merged.add(existing);
                } else {
                    merged.add(incoming);
                }
            } else {
                // Unnamed incoming indexes are always added as new, so sending the same unnamed
                // index twice yields two entries.
                merged.add(incoming);
            }
        }
        // 追加 existing 中 incoming 没涉及的索引
        if (existingIndexes != null) {
            for (IndexAp idx : existingIndexes) {
                String name = idx.getIndexName();
                String key = name != null ? name.toUpperCase() : null;
                // Only named existing indexes that incoming did not mention are kept. When
                // incoming is non-empty, existing indexes without a name drop out of the result.
                if (key != null && !seenKeys.contains(key)) {
                    merged.add(idx);
                }
            }
        }
        return merged;
    }

    /**
     * 重映射 RefColumnAp 的 refId：按列名语义将索引中的旧列ID指向合并后的最新列ID。
     */
    private static void remapRefColumnIds(List<RefColumnAp> refs,
                                                  Map<String, String> colNameToActualId) {
        if (refs == null || colNameToActualId == null) {
            return;
        }
        for (RefColumnAp ref : refs) {
            // A ref's key is read as the column name. For example key "fid" with map {"FID" →
            // "c1"} turns refId "c0" into "c1", while refs whose key has no match keep their old
            // refId.
            String colName = ref.getKey();
            if (colName == null) {
                continue;
            }
            String actualId = colNameToActualId.get(colName.toUpperCase());
            if (actualId != null && !actualId.equals(ref.getRefId())) {
                ref.setRefId(actualId);
            }
        }
    }

    /**
     * 构建列名索引（ColumnName → ColumnAp）
     */
    static Map<String, ColumnAp> buildColumnIndex(List<ColumnAp> columns) {
        Map<String, ColumnAp> index = new HashMap<>();
        if (columns != null) {
            for (ColumnAp col : columns) {
                if (col.getColumnName() != null) {
                    // Columns with a null name are left out, and a repeated name
                    // (case-insensitive) keeps the last column seen.
                    index.put(col.getColumnName().toUpperCase(), col);
                }
            }
        }
        return index;
    }

    // ==================== 响应构建 ====================

    /**
     * 构建指定模型的 SQL 预览文件列表（跳过空内容）
     *
     * @param sqlMap 模型编号 → SQL 文件映射
     * @param modelNumber 模型编号
     * @return SQL 文件列表
     */
    static List<Map<String, String>> buildSqlPreview(
            Map<String, Map<String, String>> sqlMap, String modelNumber) {
        // An empty list, never null, is returned for a null map, a null model number or an unknown
        // model.
        List<Map<String, String>> sqlPreview = new ArrayList<>();
        if (sqlMap == null || modelNumber == null) {
            return sqlPreview;
        }
        Map<String, String> modelSqlMap = sqlMap.get(modelNumber);
        if (modelSqlMap == null) {
            return sqlPreview;
        }
        for (Map.Entry<String, String> entry : modelSqlMap.entrySet()) {
            // Blank SQL contents are skipped. The output order follows the iteration order of the
            // model's map.
            if (StringUtils.isNotBlank(entry.getValue())) {
                Map<String, String> item = new HashMap<>(4);
                item.put("fileName", entry.getKey());
                item.put("content", entry.getValue());
                sqlPreview.add(item);
            }
        }
        return sqlPreview;
    }

    /**
     * 处理设计对象元数据，补全必要字段
     */
    static void handlerDesignMeta(DataModelDesignMeta designMeta) {
        if (designMeta == null) {
            return;
        }
        // Each null metadata field is replaced by an empty string, and fields that already have a
        // value are left alone.
        if (designMeta.getMasterId() == null) {
            designMeta.setMasterId("");
        }
        if (designMeta.getProduct() == null) {
            designMeta.setProduct("");
        }
        if (designMeta.getType() == null) {
            designMeta.setType("");
        }
        if (designMeta.getDescription() == null) {
            designMeta.setDescription("");
        }
        // productVer is filled only when the metadata object is a PDMEntityDesignMeta.
        if ((Object) designMeta instanceof PDMEntityDesignMeta) {
            if (((PDMEntityDesignMeta) (Object) designMeta).getProductVer() == null) {
                ((PDMEntityDesignMeta) (Object) designMeta).setProductVer("");
            }
        }
    }

    /**
     * 构建合并提交接口的完整响应
     * <p>
     * 包含 D→M 合并后的 kpdm 内容、SQL 脚本列表、提示消息。
     *
     * @param deployFiles kpdm DeployFile 列表
     * @param sqlMap      模型编号 → SQL 文件映射
     * @param modelNumber 模型编号（用于提取 SQL 内容）
     * @return 响应数据 Map
     */
    static Map<String, Object> buildSubmitResponse(List<DeployFile> deployFiles,
                                                           Map<String, Map<String, String>> sqlMap,
                                                           String modelNumber) {
        Map<String, Object> data = new HashMap<>(8);

        // kpdm
        if (deployFiles != null && !deployFiles.isEmpty()) {
            // Only the first deploy file is reported. With a null or empty list, kpdmFileName and
            // kpdmContent are absent from the map rather than set to null.
            DeployFile kpdmFile = deployFiles.get(0);
            data.put("kpdmFileName", kpdmFile.getFileName());
            data.put("kpdmContent", kpdmFile.getFileContent());
        }

        // SQL 文件列表
        List<Map<String, String>> scriptFiles = new ArrayList<>();
        if (sqlMap != null) {
            // A null modelNumber is passed straight to get here. A missing entry just leaves
            // scriptFiles empty, and blank files are skipped as in buildSqlPreview.
            Map<String, String> modelSqlMap = sqlMap.get(modelNumber);
            if (modelSqlMap != null) {
                for (Map.Entry<String, String> entry : modelSqlMap.entrySet()) {
                    if (StringUtils.isNotBlank(entry.getValue())) {
                        Map<String, String> scriptFile = new HashMap<>(4);
                        scriptFile.put("fileName", entry.getKey());
                        scriptFile.put("content", entry.getValue());
                        scriptFiles.add(scriptFile);
                    }
                }
            }
        }
        data.put("scriptFiles", scriptFiles);

        // The success message is added on every call, even when no kpdm or scripts were found.
        data.put("message", ResManager.loadKDString(
                "提交成功，D 表已合并到 M 表，kpdm 和 DDL 脚本已生成。", "PDMLogicHelper_7", BOS_DESIGNER_AI));
        return data;
    }

    // ==================== 校验约束：ID链完整性 ====================

    /**
     * 校验 TableAp 列表的 ID 链完整性
     * <p>
     * 每张表下的 columns、indexs、primaryKey（含其 RefColumnAp 子列表）都应有 id 和 parentId。
     *
     * @param tables 需要校验的 TableAp 列表
     * @return 校验错误信息列表，空列表表示通过
     */
    static List<String> validateTableAps(List<TableAp> tables) {
        List<String> errors = new ArrayList<>();
        if (tables == null || tables.isEmpty()) {
            return errors;
        }
        // Errors are collected rather than thrown, so one pass reports every missing link. Each
        // message is prefixed by a path label, e.g. "T_A.idx[0].ref[1]: RefColumnAp.id is null".
        for (int t = 0; t < tables.size(); t++) {
            TableAp table = tables.get(t);
            // Tables without a name are labelled by their position, so the third unnamed table
            // becomes "table[2]".
            String tableLabel = table.getTableName() != null ? table.getTableName() : "table[" + t + "]";
            if (table.getId() == null) {
                errors.add(tableLabel + ": TableAp.id is null");
            }
            if (table.getName() == null) {
                errors.add(tableLabel + ": TableAp.name is null");
            }
            // 校验列
            if (table.getColumns() != null) {
                for (int c = 0; c < table.getColumns().size(); c++) {
                    ColumnAp col = table.getColumns().get(c);
                    // The column label uses the column name when present, else its index, as in
                    // "T_A.col[3]".
                    String colLabel = tableLabel + "." + (col.getColumnName() != null ? col.getColumnName() : "col[" + c + "]");
                    if (col.getId() == null) {
                        errors.add(colLabel + ": ColumnAp.id is null");
                    }
                    if (col.getName() == null) {
                        errors.add(colLabel + ": ColumnAp.name is null");
                    }
                    if (col.getParentId() == null) {
                        errors.add(colLabel + ": ColumnAp.parentId is null");
                    }
                }
            }
            // 校验主键
            PrimaryKeyAp pk = table.getPrimaryKey();
            // A missing primary key is not an error. The key's id, its parentId and its refs are
            // checked only when one exists.
            if (pk != null) {
                String pkLabel = tableLabel + ".PK";
                if (pk.getId() == null) {
                    errors.add(pkLabel + ": PrimaryKeyAp.id is null");
                }
                if (pk.getParentId() == null) {
                    errors.add(pkLabel + ": PrimaryKeyAp.parentId is null");
                }
                // 校验主键列
                validateRefColumns(pk.getPkColumnList(), pkLabel, errors);
            }
            // 校验索引
            if (table.getIndexs() != null) {
                for (int i = 0; i < table.getIndexs().size(); i++) {
                    IndexAp idx = table.getIndexs().get(i);
                    // Indexes are always labelled by position, not by name, and index names are
                    // not checked.
                    String idxLabel = tableLabel + ".idx[" + i + "]";
                    if (idx.getId() == null) {
                        errors.add(idxLabel + ": IndexAp.id is null");
                    }
                    if (idx.getParentId() == null) {
                        errors.add(idxLabel + ": IndexAp.parentId is null");
                    }
                    // 校验索引列
                    validateRefColumns(idx.getIndexColumnAps(), idxLabel, errors);
                }
            }
        }
        return errors;
    }

    /**
     * 校验 RefColumnAp 列表，确保每个 ref 都有 id、parentId 和 name
     */
    private static void validateRefColumns(List<RefColumnAp> refs, String parentLabel, List<String> errors) {
        // A null ref list produces no errors. Each ref must carry id, parentId and name, and is
        // labelled by its position under the parent's label.
        if (refs == null) {
            return;
        }
        for (int i = 0; i < refs.size(); i++) {
            RefColumnAp ref = refs.get(i);
            String refLabel = parentLabel + ".ref[" + i + "]";
            if (ref.getId() == null) {
                errors.add(refLabel + ": RefColumnAp.id is null");
            }
            if (ref.getParentId() == null) {
                errors.add(refLabel + ": RefColumnAp.parentId is null");
            }
            if (ref.getName() == null) {
                errors.add(refLabel + ": RefColumnAp.name is null");
            }
        }
    }
}
