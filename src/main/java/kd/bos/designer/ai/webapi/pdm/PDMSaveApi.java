/*
 * Exposes three web endpoints for an AI-assisted physical data model flow. convert turns entity
 * metadata JSON into a JSON table list, getCurrentTableAps reads named tables from the base model
 * in the same JSON shape, and save parses that JSON back into TableAp objects. save then merges
 * those tables into the current model's first package, writes the delta in one transaction,
 * compares the result against the base model for an SQL preview, and runs model validation.
 * serializeTableAps and deserializeTableApsFromJson are the two halves of that JSON shape, so a
 * field added to one must also be handled by the other. Every endpoint catches all exceptions and
 * turns them into a failure result rather than throwing, and each request loads its own reader,
 * writer and metadata.
 */
package kd.bos.designer.ai.webapi.pdm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.exception.DataModelValidatorInfo;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DataModelValidator;
import kd.bos.designer.plugin.PDMModelCompare;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * PDM暂存接口
 *
 * <p>接收 TableAps JSON，合并后追加到现有 PDMEntityMetadata 的主包中，
 * 在事务中写入 D 表，同时调用 PDMModelCompare 生成 SQL 预览返回。
 *
 * <p>不调用提交接口，数据仅写入 D 表。
 */
@ApiController(value = "devportal", desc = "PDM暂存接口")
@ApiMapping("/ai-meta/pdm")
public class PDMSaveApi {

    /**
     * Shared logger: save logs preview and validation failures at warn level, and every endpoint
     * logs its own failure at error level.
     */
    private static final Log log = LogFactory.getLog(PDMSaveApi.class);

    /**
     * Name given to TX.required for the single write transaction in save.
     */
    private static final String TX_NAME = "PDMSaveApi_save";

    /**
     * Resource project passed to every ResManager.loadKDString lookup here, together with the
     * "PDMSaveApi_n" keys.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /**
     * 将 TableAps 暂存到 D 表。
     *
     * <p>流程：
     * 1. 校验参数非空及运行环境。
     * 2. 读取基准模型和当前 PDMEntityMetadata。
     * 3. 合并 TableAps，将与已有表不重名的表追加到主包（packageAps[0]）。
     * 4. 在事务中写入 D 表。
     * 5. 生成 SQL 预览并执行模型校验后返回。
     *
     * @param modelId      模型 ID
     * @param tableApsJson 表的 JSON 数组（convert 接口输出的 tableAps 格式）
     * @return CustomApiResult 包含 SQL 预览、字段规则警告和校验结果
     */
    @ApiPostMapping(value = "/save", desc = "暂存到D表并返回SQL预览")
    public CustomApiResult<Map<String, Object>> save(
            @ApiParam(value = "模型ID", required = true)
            String modelId,
            @ApiParam(value = "TableAps JSON (与convert接口返回的tableAps格式一致)", required = true)
            String tableApsJson) {
        // The outer try turns any exception, including one rethrown from the write transaction,
        // into a "500" failure whose text embeds e.getMessage().
        try {
            // 第 1 步：参数校验
            if (StringUtils.isBlank(modelId)) {
                // The cheap parameter checks run before any metadata is loaded, and each failure
                // returns at once with code "400".
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("参数 modelId 不能为空，请先调用 /pdm/modelCode 查询模型ID。",
                                "PDMSaveApi_5", BOS_DESIGNER_AI, new Object[0]));
            }
            if (StringUtils.isBlank(tableApsJson)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("参数 tableApsJson 不能为空，请传入 convert 接口返回的 tableAps JSON。",
                                "PDMSaveApi_6", BOS_DESIGNER_AI, new Object[0]));
            }

            // 设计态写入环境校验
            String envError = MetadataUtil.checkEnv();
            // checkEnv returns null when writing is allowed; any other value is returned to the
            // caller under "ENV_NOT_ALLOWED", and nothing is read or written.
            if (envError != null) {
                return CustomApiResult.fail("ENV_NOT_ALLOWED", envError);
            }

            // 第 2 步：读取基准模型；baseMeta == null 说明该 modelId 在系统中无基准模型
            IPDMDesignMetaReader reader =
                    PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
            // The base model confirms that the model exists and later serves as the left side of
            // the SQL comparison in step 5; it is not modified in this method.
            PDMEntityMetadata baseMeta = (PDMEntityMetadata)reader.loadBaseMeta(
                    modelId, DMMetaCategory.MDataModel);
            if (baseMeta == null) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString(
                                "未找到 modelId=%1$s 的基准模型，请先在数据模型环境中创建该模型。",
                                "PDMSaveApi_0", BOS_DESIGNER_AI, new Object[0]),
                                modelId));
            }

            // 读取当前模型元数据（新表追加到其中后写入）
            PDMEntityMetadata currentMeta = reader.loadPDMMetadata(modelId);
            // currentMeta is the object that gets mutated: new tables are appended to its first
            // package, and the whole object is then converted to a delta and saved.
            if (currentMeta == null) {
                return CustomApiResult.fail("500",
                        String.format(ResManager.loadKDString(
                                "加载当前模型失败，modelId=%1$s。",
                                "PDMSaveApi_1", BOS_DESIGNER_AI, new Object[0]),
                                modelId));
            }

            // 第 3 步：合并 TableAps
            // 定位主包（packageAps[0]），新表追加到其 TableAp 列表
            List<DMPackageAp> packageAps = currentMeta.getPackageAps();
            // packageAps.get(0) below needs at least one package, so a null or empty list is
            // rejected here instead of failing with an index error.
            if (packageAps == null || packageAps.isEmpty()) {
                return CustomApiResult.fail("500",
                        String.format(ResManager.loadKDString(
                                "模型 [%1$s] 包结构异常：PackageAps 为空。",
                                "PDMSaveApi_2", BOS_DESIGNER_AI, new Object[0]),
                                modelId));
            }

            // Parsing happens after the model loads. Text that is not a JSON array throws and
            // reaches the outer "500" handler, while an empty array gets the "400" reply below.
            List<TableAp> incomingTableAps = deserializeTableApsFromJson(tableApsJson);
            if (incomingTableAps == null || incomingTableAps.isEmpty()) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString(
                                "解析结果为空，请检查输入参数。tableApsJson 应为 convert 接口返回的 tableAps 数组 JSON。",
                                "PDMSaveApi_7", BOS_DESIGNER_AI, new Object[0]));
            }

            // Only the first package receives new tables, however many packages the model has.
            DMPackageAp mainPackage = packageAps.get(0);

            // 收集所有包中已存在的表
            List<TableAp> allExistingTableAps = new ArrayList<>();
            // Tables from every package are gathered so that name clashes are detected across the
            // whole model, not just against the main package.
            for (DMPackageAp pkg : packageAps) {
                if (pkg.getTableAps() != null) {
                    allExistingTableAps.addAll(pkg.getTableAps());
                }
            }

            // 字段规则校验 + 合并（调用 PDMLogicHelper.mergeTableAps）
            List<String> fieldRuleWarnings = new ArrayList<>();
            // fieldRuleWarnings is passed in empty and placed in the response as is, so whatever
            // mergeTableAps adds to it reaches the caller; the null argument is passed through
            // unchanged.
            List<TableAp> mergedTableAps = PDMLogicHelper.mergeTableAps(
                    allExistingTableAps, incomingTableAps,
                    mainPackage.getId(), null, fieldRuleWarnings);

            // 将合并后的表追加到主包（过滤掉与已有表重名的项）
            Set<String> existingTableNames = new HashSet<>();
            for (TableAp t : allExistingTableAps) {
                if (t.getTableName() != null) {
                    // Names are upper-cased so the clash check ignores case; tables with a null
                    // name stay out of the set.
                    existingTableNames.add(t.getTableName().toUpperCase());
                }
            }
            // A package without a table list gets a fresh list attached, so the additions below
            // land in the package that currentMeta holds.
            List<TableAp> mainTables = mainPackage.getTableAps();
            if (mainTables == null) {
                mainTables = new ArrayList<>();
                mainPackage.setTableAps(mainTables);
            }
            // A merged table is appended only if its name differs, ignoring case, from every table
            // that existed before the merge. For example, an incoming "t_demo" is dropped when
            // "T_DEMO" exists in any package, and a table with a null name is always dropped.
            for (TableAp t : mergedTableAps) {
                if (t.getTableName() != null
                        && !existingTableNames.contains(t.getTableName().toUpperCase())) {
                    mainTables.add(t);
                }
            }

            // 第 4 步：在事务中写入 D 表
            IPDMDesignMetaWriter writer =
                    PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
            // The delta conversion and the save share this one transaction handle.
            TXHandle tx = TX.required(TX_NAME);
            try {
                // This must run after the tables are appended, because the delta is built from
                // currentMeta as mutated above.
                List<DataModelDesignMeta> deltaDesignMetas = writer.convertToDeltaDesignMeta(currentMeta);
                writer.save(deltaDesignMetas);
            } catch (Exception e) {
                // On any failure the transaction is marked for rollback before the exception is
                // rethrown to the outer "500" handler; close in finally runs on both paths.
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }

            // 第 5 步：生成 SQL 预览
            List<Map<String, String>> sqlPreview = new ArrayList<>();
            // compareWarning stays null on success and is added to the response only when the
            // preview fails.
            String compareWarning = null;
            try {
                // The comparison runs after the save, on the in-memory currentMeta against the
                // untouched baseMeta, so a failure here cannot undo the write.
                PDMModelCompare pdmCompare = new PDMModelCompare();
                Map<String, Map<String, String>> sqlMap =
                        pdmCompare.comparePDModel(baseMeta, currentMeta);
                sqlPreview = PDMLogicHelper.buildSqlPreview(sqlMap, currentMeta.getNumber());
            } catch (Exception e) {
                // SQL 预览失败不阻断主流程（数据已写入 D 表），记录警告即可
                log.warn("Failed to generate SQL preview, save succeeded", e);
                // The exception text reaches the caller as compareWarning, while sqlPreview stays
                // the empty list.
                compareWarning = "SQL preview generation failed (save succeeded): " + e.getMessage();
            }

            // 第 6 步：执行数据模型校验
            JSONArray validations = new JSONArray();
            try {
                // The validator is built over currentMeta, and its results are read back from
                // currentMeta.getValidatorInfos after validatorDataModel runs.
                DataModelValidator dataValidator = new DataModelValidator(currentMeta);
                dataValidator.validatorDataModel();
                List<DataModelValidatorInfo> infos = currentMeta.getValidatorInfos();
                if (infos != null && !infos.isEmpty()) {
                    for (DataModelValidatorInfo info : infos) {
                        JSONObject item = new JSONObject(true);
                        // Level 2 maps to "ERROR" and every other level maps to "WARNING";
                        // JSONObject(true) keeps the keys in insertion order.
                        item.put("level", info.getLevel() == 2 ? "ERROR" : "WARNING");
                        item.put("model", info.getDataModelNumber());
                        item.put("type", info.getValidatorType());
                        item.put("number", info.getValidatorNumber());
                        item.put("name", info.getValidatorName());
                        item.put("result", info.getResult());
                        validations.add(item);
                    }
                }
            } catch (Exception e) {
                // 校验失败不阻断主流程（数据已写入），记录警告即可
                log.warn("PDM validation after save failed", e);
            }

            // 第 7 步：返回结果（SQL 预览 + 字段规则警告 + 校验结果）
            Map<String, Object> data = new HashMap<>(8);
            // validations is empty both when nothing was reported and when validation threw; a
            // throw is only logged.
            data.put("modelId", modelId);
            data.put("sqlPreview", sqlPreview);
            data.put("fieldRuleWarnings", fieldRuleWarnings);
            data.put("validations", validations);
            if (compareWarning != null) {
                data.put("compareWarning", compareWarning);
            }
            // The reply states that the data is only staged; submitting is left to a separate call
            // by the client.
            data.put("message", ResManager.loadKDString(
                    "暂存成功，数据已写入 D 表。请确认后调用提交接口（/pdm/submit）完成提交。",
                    "PDMSaveApi_3", BOS_DESIGNER_AI, new Object[0]));

            return CustomApiResult.success(data);

        } catch (Exception e) {
            log.error("PDM save exception", e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString(
                            "暂存异常：%1$s。",
                            "PDMSaveApi_4", BOS_DESIGNER_AI, new Object[0]),
                            e.getMessage()));
        }
    }

    /**
     * 将实体元数据 JSON 转换为表结构预览（不写入 D 表）。
     *
     * @param entityMetaJson 实体元数据 JSON（与 entityMeta 接口返回格式一致）
     * @return CustomApiResult 包含 tableAps 列表的 JSON
     */
    @ApiPostMapping(value = "/convert", desc = "将实体元数据JSON转换为TableAps预览（不写D表）")
    public CustomApiResult<Map<String, Object>> convert(
            @ApiParam(value = "实体元数据JSON (与entityMeta接口返回格式一致)", required = true)
            String entityMetaJson) {
        // Nothing is loaded or written here; the result depends only on the input JSON and the
        // converter.
        try {
            if (StringUtils.isBlank(entityMetaJson)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString(
                                "参数 entityMetaJson 不能为空。",
                                "PDMSaveApi_8", BOS_DESIGNER_AI, new Object[0]));
            }

            // 转换：复用 EntityToTableApConverter.convert()
            List<TableAp> tableAps = EntityToTableApConverter.convert(entityMetaJson);
            // An empty converter result becomes a "400" rather than a success with zero tables, so
            // this endpoint never returns an empty tableAps array.
            if (tableAps == null || tableAps.isEmpty()) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString(
                                "解析结果为空，请检查 entityMetaJson 是否包含 tables[] 数组。",
                                "PDMSaveApi_9", BOS_DESIGNER_AI, new Object[0]));
            }

            // TableAp → JSONArray（可直接作为 tableApsJson 回传到 save 接口）
            JSONArray tableApsJson = serializeTableAps(tableAps);

            // serializeTableAps emits one object per table, so tableCount always equals the length
            // of the tableAps array.
            Map<String, Object> data = new HashMap<>(4);
            data.put("tableAps", tableApsJson);
            data.put("tableCount", tableAps.size());
            return CustomApiResult.success(data);

        } catch (Exception e) {
            log.error("PDM convert exception", e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString(
                            "转换异常：%1$s。",
                            "PDMSaveApi_10", BOS_DESIGNER_AI, new Object[0]),
                            e.getMessage()));
        }
    }

    /**
     * 根据模型ID和表名列表，从 M 表（基准数据模型）读取匹配的 TableAps。
     *
     * <p>匹配机制：表名精确匹配（忽略大小写）。
     *
     * @param modelId    模型 ID
     * @param tableNames 逗号分隔的表名
     * @return CustomApiResult 包含匹配的 tableAps 数组 + 表数量
     */
    @ApiGetMapping(value = "/getCurrentTableAps", desc = "根据modelId和tableNames读取M表中现有的TableAps")
    public CustomApiResult<Map<String, Object>> getCurrentTableAps(
            @ApiParam(value = "模型ID", required = true)
            String modelId,
            @ApiParam(value = "逗号分隔的表名列表", required = true)
            String tableNames) {
        // No environment check is made here; the endpoint only reads.
        try {
            if (StringUtils.isBlank(modelId)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString(
                                "参数 modelId 不能为空。",
                                "PDMSaveApi_11", BOS_DESIGNER_AI, new Object[0]));
            }
            if (StringUtils.isBlank(tableNames)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString(
                                "参数 tableNames 不能为空，请传入逗号分隔的表名列表。",
                                "PDMSaveApi_12", BOS_DESIGNER_AI, new Object[0]));
            }

            // 从 M 表读取匹配的 TableAps
            List<TableAp> matchedTableAps = loadTableApsFromModel(modelId, tableNames);

            // 序列化为 JSONArray（与 convert 接口输出格式一致）
            JSONArray tableApsJson = serializeTableAps(matchedTableAps);

            // A missing base model, a model without packages, or names that match nothing all
            // yield a success with tableCount 0 and an empty array, not an error.
            Map<String, Object> data = new HashMap<>(4);
            data.put("tableAps", tableApsJson);
            data.put("tableCount", matchedTableAps.size());
            return CustomApiResult.success(data);

        } catch (Exception e) {
            log.error("PDM getCurrentTableAps exception", e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString(
                            "查询现有TableAps异常：%1$s。",
                            "PDMSaveApi_13", BOS_DESIGNER_AI, new Object[0]),
                            e.getMessage()));
        }
    }

    /**
     * 从基准数据模型（M 表）中读取匹配 tableNames 的 TableAps。
     *
     * @param modelId    模型 ID
     * @param tableNames 逗号分隔的表名列表
     * @return 匹配的 TableAp 列表，无匹配时返回空列表
     */
    private List<TableAp> loadTableApsFromModel(String modelId, String tableNames) {
        // Reads the same base model that save compares against, through loadBaseMeta, rather than
        // loadPDMMetadata.
        IPDMDesignMetaReader reader =
                PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
        PDMEntityMetadata baseMeta = (PDMEntityMetadata)reader.loadBaseMeta(
                modelId, DMMetaCategory.MDataModel);
        if (baseMeta == null) {
            return new ArrayList<>();
        }

        List<DMPackageAp> packageAps = baseMeta.getPackageAps();
        if (packageAps == null || packageAps.isEmpty()) {
            return new ArrayList<>();
        }

        // 构建期望表名集合（大写化，用于 case-insensitive 匹配）
        String[] nameArr = tableNames.split(",");
        // A map with TRUE values serves as a set of upper-cased names. Blank entries from input
        // such as "a,,b" are skipped and duplicates collapse, so " t_a , T_A,t_b" gives the keys
        // T_A and T_B.
        Map<String, Boolean> requestedNames = new HashMap<>(nameArr.length);
        for (String name : nameArr) {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
                requestedNames.put(trimmed.toUpperCase(), Boolean.TRUE);
            }
        }

        // 遍历所有包，收集匹配的 TableAp
        List<TableAp> matched = new ArrayList<>();
        // Matches are collected in package order, then table order; if two packages hold tables
        // with the same upper-cased name, both are returned.
        for (DMPackageAp pkg : packageAps) {
            List<TableAp> tableAps = pkg.getTableAps();
            if (tableAps == null) {
                continue;
            }
            for (TableAp table : tableAps) {
                String tName = table.getTableName();
                if (tName != null && requestedNames.containsKey(tName.toUpperCase())) {
                    matched.add(table);
                }
            }
        }
        return matched;
    }

    /**
     * 将 TableAps 序列化为 JSONArray，用于 /convert 和 /getCurrentTableAps 接口输出。
     * 输出格式与 deserializeTableApsFromJson 的读取字段对应。
     *
     * @param tableAps TableAp 列表
     * @return JSONArray
     */
    private JSONArray serializeTableAps(List<TableAp> tableAps) {
        JSONArray result = new JSONArray();
        for (TableAp table : tableAps) {
            // JSONObject(true) keeps insertion order, so the fields appear in the order they are
            // written here.
            JSONObject tableObj = new JSONObject(true);
            tableObj.put("tableName", table.getTableName());

            // columns
            JSONArray colsArr = new JSONArray();
            List<ColumnAp> columns = table.getColumns();
            if (columns != null) {
                for (ColumnAp col : columns) {
                    JSONObject colObj = new JSONObject(true);
                    colObj.put("key", col.getKey());
                    colObj.put("columnName", col.getColumnName());
                    // The display name falls back to the column name when no LocaleString is set,
                    // the same fallback deserializeTableApsFromJson applies.
                    colObj.put("displayName",
                            col.getName() != null ? col.getName().getLocaleValue() : col.getColumnName());
                    // Both the integer code and its enum name are written; deserialization prefers
                    // dbType and reads dbTypeName only when dbType is absent.
                    colObj.put("dbType", col.getColunmType());
                    colObj.put("dbTypeName", resolveDataTypeName(col.getColunmType()));
                    colObj.put("length", col.getColumnLength());
                    colObj.put("precision", col.getColumnPrecision());
                    colObj.put("scale", col.getColumnPrecision());
                    // nullable is the inverse of notNull, and deserialization inverts it back.
                    colObj.put("nullable", !col.isNotNull());
                    colObj.put("defaultValue", col.getColumnDef());
                    colObj.put("isPrimaryKey", col.isPrimaryKey());
                    colsArr.add(colObj);
                }
            }
            tableObj.put("columns", colsArr);

            // primaryKey
            PrimaryKeyAp pk = table.getPrimaryKey();
            // primaryKey is written only when the table has one. Its columns are resolved from
            // refId to a column name through the table, and refs that resolve to null are dropped,
            // so the list can be shorter than the key's references.
            if (pk != null) {
                JSONObject pkObj = new JSONObject(true);
                pkObj.put("name", pk.getPk());
                pkObj.put("tableName", pk.getTableName());
                pkObj.put("cluster", pk.isCluster());
                JSONArray pkCols = new JSONArray();
                for (RefColumnAp ref : pk.getPkColumnList()) {
                    String colName = table.getColumnName(ref.getRefId());
                    if (colName != null) {
                        pkCols.add(colName);
                    }
                }
                pkObj.put("columns", pkCols);
                tableObj.put("primaryKey", pkObj);
            }

            // indexes
            List<IndexAp> indexs = table.getIndexs();
            // The indexes key is omitted entirely when the table has no indexes, and
            // deserialization treats a missing array the same as an empty one.
            if (indexs != null && !indexs.isEmpty()) {
                // 列名大写 → 原始列名的查找表，作为按 refId 查不到列名时的后备
                Map<String, String> colNameLookup = new HashMap<>();
                if (columns != null) {
                    for (ColumnAp col : columns) {
                        if (col.getColumnName() != null) {
                            colNameLookup.put(col.getColumnName().toUpperCase(), col.getColumnName());
                        }
                    }
                }
                JSONArray idxArr = new JSONArray();
                for (IndexAp idx : indexs) {
                    JSONObject idxObj = new JSONObject(true);
                    idxObj.put("indexName", idx.getIndexName());
                    idxObj.put("tableName", idx.getTableName());
                    idxObj.put("unique", idx.isUnique());
                    idxObj.put("cluster", idx.isCluster());
                    JSONArray idxCols = new JSONArray();
                    for (RefColumnAp ref : idx.getIndexColumnAps()) {
                        // 优先通过 refId 查找列名，失败时按 key 忽略大小写查找
                        String colName = table.getColumnName(ref.getRefId());
                        if (colName == null && ref.getKey() != null) {
                            colName = colNameLookup.get(ref.getKey().toUpperCase());
                        }
                        // Index columns that resolve neither by refId nor by key are left out of
                        // the column list.
                        if (colName != null) {
                            idxCols.add(colName);
                        }
                    }
                    idxObj.put("columns", idxCols);
                    idxArr.add(idxObj);
                }
                tableObj.put("indexes", idxArr);
            }

            result.add(tableObj);
        }
        return result;
    }

    /**
     * 将 DataType 整型值解析为类型名称。
     *
     * @param colunmType 数据库类型整型值
     * @return 类型名称，解析失败时返回 "UNKNOWN(原值)"
     */
    private String resolveDataTypeName(int colunmType) {
        // Any exception from the enum lookup is swallowed, so a code c the enum rejects becomes
        // "UNKNOWN(c)" instead of failing the whole serialization.
        try {
            return DataType.valueOf(colunmType).name();
        } catch (Exception e) {
            return "UNKNOWN(" + colunmType + ")";
        }
    }

    /**
     * 将 save 接口入参 JSON 反序列化为 TableAp 列表，
     * 并根据 JSON 中的 primaryKey 和 indexes 重建 RefColumnAp 引用。
     */
    private List<TableAp> deserializeTableApsFromJson(String json) {
        // A null or empty parse gives an empty list, which save reports as "400".
        JSONArray arr = JSONArray.parseArray(json);
        if (arr == null || arr.isEmpty()) {
            return new ArrayList<>();
        }

        List<TableAp> result = new ArrayList<>(arr.size());
        for (int t = 0; t < arr.size(); t++) {
            JSONObject tableObj = arr.getJSONObject(t);
            TableAp table = new TableAp();

            // Every table, column, key, index and reference gets a fresh random UUID, so ids in
            // the input JSON are never read and saving the same JSON twice produces different ids.
            String tableId = UUID.randomUUID().toString();
            table.setId(tableId);

            String tableName = tableObj.getString("tableName");
            table.setTableName(tableName);
            // The key is the lower-cased table name and the display name is the name itself; a
            // missing tableName leaves the name null with an empty key and an empty display name.
            table.setKey(tableName != null ? tableName.toLowerCase() : "");
            table.setName(new LocaleString(tableName != null ? tableName : ""));
            // Version is the current time in milliseconds when the JSON is parsed.
            table.setVersion(System.currentTimeMillis());

            List<ColumnAp> columns = new ArrayList<>();
            // columnName → columnApId 映射，供主键和索引列关联
            Map<String, String> colNameToId = new HashMap<>();
            JSONArray colsArr = tableObj.getJSONArray("columns");
            if (colsArr != null) {
                for (int c = 0; c < colsArr.size(); c++) {
                    JSONObject colObj = colsArr.getJSONObject(c);
                    ColumnAp col = new ColumnAp();
                    String colId = UUID.randomUUID().toString();
                    col.setId(colId);
                    // 优先读取 serializeTableAps 写入的 key，缺失时回退到 fieldName
                    col.setKey(colObj.containsKey("key") ? colObj.getString("key") : colObj.getString("fieldName"));
                    col.setColumnName(colObj.getString("columnName"));
                    // seq follows array order starting at 0, and parentId links each column to the
                    // freshly made table id.
                    col.setSeq(c);
                    col.setParentId(tableId);
                    String displayName = colObj.getString("displayName");
                    col.setName(new LocaleString(displayName != null ? displayName : colObj.getString("columnName")));

                    // 列类型：优先取 dbType 整型值，否则按 dbTypeName 解析
                    if (colObj.containsKey("dbType")) {
                        // If neither dbType nor dbTypeName is present, the column type keeps
                        // whatever value the new ColumnAp started with.
                        col.setColunmType(colObj.getIntValue("dbType"));
                    } else if (colObj.containsKey("dbTypeName")) {
                        col.setColunmType(DataType.valueOfName(colObj.getString("dbTypeName")).getValue());
                    }
                    // getIntValue and getBooleanValue give 0 or false for absent keys, so a column
                    // without "length" gets length 0 and one without "nullable" becomes not-null.
                    col.setColumnLength(colObj.getIntValue("length"));
                    col.setColumnPrecision(colObj.getIntValue("precision"));
                    col.setNotNull(!colObj.getBooleanValue("nullable"));
                    // 用 get 而非 getString，保留非字符串类型的默认值
                    Object rawDef = colObj.get("defaultValue");
                    // Only an empty string is affected: a non-empty string, number or boolean
                    // default passes through unchanged, and an empty default on any other type
                    // stays "".
                    if (rawDef instanceof String && ((String) rawDef).isEmpty()) {
                        int colType = col.getColunmType();
                        // 以下列类型的空字符串默认值置为 null
                        if (colType == java.sql.Types.TIMESTAMP || colType == java.sql.Types.DATE || colType == java.sql.Types.TIME || colType == java.sql.Types.NCLOB || colType == java.sql.Types.BLOB || colType == java.sql.Types.SQLXML) {
                            rawDef = null;
                        }
                    }
                    col.setColumnDef(rawDef);
                    col.setPrimaryKey(colObj.getBooleanValue("isPrimaryKey"));

                    columns.add(col);
                    // The map is keyed by the exact column name, so primary key and index column
                    // names must match case exactly; a later column with the same name overwrites
                    // the earlier id.
                    colNameToId.put(col.getColumnName(), colId);
                }
            }
            table.setColumns(columns);

            // 反序列化 primaryKey（pk/tableName/cluster/columns）
            JSONObject pkObj = tableObj.getJSONObject("primaryKey");
            if (pkObj != null) {
                PrimaryKeyAp pk = new PrimaryKeyAp();
                pk.setId(UUID.randomUUID().toString());
                pk.setPk(pkObj.getString("name"));
                pk.setTableName(pkObj.getString("tableName"));
                pk.setCluster(pkObj.getBooleanValue("cluster"));
                pk.setParentId(tableId);
                List<RefColumnAp> pkCols = new ArrayList<>();
                JSONArray pkColArr = pkObj.getJSONArray("columns");
                if (pkColArr != null) {
                    for (int i = 0; i < pkColArr.size(); i++) {
                        String colName = pkColArr.getString(i);
                        // Names with no matching column are skipped, so a primary key can end up
                        // with fewer columns than were listed, or with none.
                        String refId = colNameToId.get(colName);
                        if (refId != null) {
                            RefColumnAp ref = new RefColumnAp();
                            ref.setId(UUID.randomUUID().toString());
                            ref.setRefId(refId);
                            // parentId points at the new key id and refId at the column id from
                            // colNameToId; this is the link serializeTableAps follows through
                            // getColumnName(refId).
                            ref.setParentId(pk.getId());
                            ref.setKey(colName);
                            ref.setName(new LocaleString(colName));
                            pkCols.add(ref);
                        }
                    }
                }
                pk.setPkColumnList(pkCols);
                table.setPrimaryKey(pk);
            }

            // 反序列化 indexes（字段名与 serializeTableAps 输出一致）
            JSONArray idxArr = tableObj.getJSONArray("indexes");
            if (idxArr != null && !idxArr.isEmpty()) {
                List<IndexAp> indexes = new ArrayList<>(idxArr.size());
                for (int i = 0; i < idxArr.size(); i++) {
                    JSONObject idxObj = idxArr.getJSONObject(i);
                    IndexAp idx = new IndexAp();
                    idx.setId(UUID.randomUUID().toString());
                    String idxName = idxObj.getString("indexName");
                    idx.setIndexName(idxName);
                    // name 取索引名，缺失时为空串
                    idx.setName(new LocaleString(idxName != null ? idxName : ""));
                    idx.setTableName(idxObj.getString("tableName"));
                    idx.setUnique(idxObj.getBooleanValue("unique"));
                    idx.setCluster(idxObj.getBooleanValue("cluster"));
                    JSONArray idxColArr = idxObj.getJSONArray("columns");
                    // A null columns array gives an empty reference list rather than null.
                    List<RefColumnAp> idxCols = new ArrayList<>(idxColArr == null ? 0 : idxColArr.size());
                    if (idxColArr != null) {
                        for (int j = 0; j < idxColArr.size(); j++) {
                            String colName = idxColArr.getString(j);
                            // Uses the same exact-case lookup as the primary key, and unmatched
                            // index columns are dropped.
                            String refId = colNameToId.get(colName);
                            if (refId != null) {
                                RefColumnAp ref = new RefColumnAp();
                                ref.setId(UUID.randomUUID().toString());
                                ref.setRefId(refId);
                                ref.setParentId(idx.getId());
                                ref.setKey(colName);
                                ref.setName(new LocaleString(colName));
                                idxCols.add(ref);
                            }
                        }
                    }
                    idx.setIndexColumnAps(idxCols);
                    indexes.add(idx);
                }
                table.setIndexs(indexes);
            }

            // Tables keep the order of the input array.
            result.add(table);
        }
        return result;
    }

}
