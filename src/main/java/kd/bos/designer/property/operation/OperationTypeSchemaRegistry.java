/*
 * Builds, once during class initialization, a fixed lookup table that maps each lowercase
 * operation type key to an OperationTypeSchema. Each schema describes the fields allowed inside
 * that operation's parameter map, and a separate list holds the top-level properties shared by
 * every type. The static block fills SCHEMAS in order through register, registerAlias and a few
 * direct puts. An alias takes the field list of a type registered above it, so source types must
 * come first. After initialization nothing writes to the map, and callers only read through get
 * and getCommonProperties.
 */
package kd.bos.designer.property.operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作类型 parameter schema 注册表。
 *
 * <p>静态初始化。别名类型（如 unsubmit→draft, invalid→valid, pushandsave→push）共享源类型的字段列表。
 */
public final class OperationTypeSchemaRegistry {

    /**
     * Declared before the static block because that block writes to it. Class initialization runs
     * in text order, so moving this declaration below the block would leave the map null when
     * register first runs.
     */
    private static final Map<String, OperationTypeSchema> SCHEMAS = new LinkedHashMap<>();

    static {
        // ------------------------------------------------------------------ //
        //  保存 / 提交 / 暂存 / 反提交 / 启用 / 禁用  →  SaveParameter
        // ------------------------------------------------------------------ //

        register("save",
                "Save operation parameters (SaveParameter)",
                field("afterOperation", "After operation", "String", false, null,
                        "Identifier of next operation to execute after success"),
                field("statusFieldId", "Status field ID", "String", false, null,
                        "Status field ID to update after operation"),
                field("checkDataVersion", "Check data version", "Boolean", false, false,
                        "Whether to enable concurrent data version check"));

        // Unlike save, submit adds value plus the isSave and saveOpKey pair. The schema links
        // saveOpKey to isSave only in its description text; both fields are optional, and nothing
        // here enforces that they are given together.
        register("submit",
                "Submit operation parameters (SaveParameter)",
                field("statusFieldId", "Bill status field ID", "String", false, null,
                        "Status field ID to update after operation"),
                field("value", "Status value", "String", false, null,
                        "Target value of status field, e.g. B=submitted"),
                field("afterOperation", "After operation", "String", false, null,
                        "Identifier of next operation to execute after success"),
                field("checkDataVersion", "Check data version", "Boolean", false, false,
                        "Whether to enable concurrent data version check"),
                field("saveOpKey", "Save operation key before submit", "String", false, null,
                        "Save operation identifier before submit, used with isSave"),
                field("isSave", "Enable save before submit", "Boolean", false, false,
                        "Whether to execute save before submit"));

        // draft / unsubmit 共用
        register("draft",
                "Draft operation parameters (SaveParameter)",
                field("statusFieldId", "Status field ID", "String", false, null,
                        "Status field ID to update after operation"),
                field("value", "Status value", "String", false, null,
                        "Target status value"),
                field("afterOperation", "After operation", "String", false, null,
                        "Identifier of next operation to execute after success"),
                field("checkDataVersion", "Check data version", "Boolean", false, false,
                        "Whether to enable concurrent data version check"));
        // This runs after draft is registered, so the lookup in registerAlias finds it. unsubmit
        // gets its own key and description but takes draft's field list. Moving this line above
        // the draft registration would silently leave unsubmit out, and get("unsubmit") would
        // return null.
        registerAlias("unsubmit", "Unsubmit operation parameters (SaveParameter)", "draft");

        // enable / disable 共用
        register("enable",
                "Enable operation parameters (SaveParameter)",
                field("statusFieldId", "Status field ID", "String", false, null,
                        "Enable/disable status field ID"),
                field("value", "Status value", "String", false, null,
                        "Status value after enable"));
        // Same pattern as unsubmit. disable is built from enable's two fields as they stand here,
        // so a field meant only for disable needs a separate register call instead of this alias.
        registerAlias("disable", "Disable operation parameters (SaveParameter)", "enable");

        // ------------------------------------------------------------------ //
        //  审核 / 反审核  →  AuditParameter / UnAuditParameter
        // ------------------------------------------------------------------ //

        register("audit",
                "Audit operation parameters (AuditParameter)",
                field("statusFieldId", "Audit status field ID", "String", false, null,
                        "Audit status field ID"),
                field("value", "Audit status value", "String", false, null,
                        "Status value after audit"),
                field("commentFieldId", "Audit comment field ID", "String", false, null,
                        "Audit comment field ID"),
                field("checkDataVersion", "Check data version", "Boolean", false, false,
                        "Whether to enable concurrent data version check"));

        // This is registered on its own rather than as an alias of audit because it has no
        // checkDataVersion field. The audit and unaudit lists must therefore be edited
        // independently.
        register("unaudit",
                "Unaudit operation parameters (UnAuditParameter)",
                field("statusFieldId", "Unaudit status field ID", "String", false, null,
                        "Unaudit status field ID"),
                field("value", "Unaudit status value", "String", false, null,
                        "Status value after unaudit"),
                field("commentFieldId", "Audit comment field ID", "String", false, null,
                        "Audit comment field ID"));

        // ------------------------------------------------------------------ //
        //  复制 / 删除  →  CopyParameter / DelParameter
        // ------------------------------------------------------------------ //

        register("copy",
                "Copy operation parameters (CopyParameter)",
                field("isCopyRelateEntity", "Copy related entity", "Object", false, null,
                        "Whether to copy related entity"),
                field("copyEmptyRow", "Copy empty row", "Boolean", false, false,
                        "Whether to copy empty row"),
                field("checkDisabled", "Check disabled data", "Boolean", false, true,
                        "Whether to check disabled data"));

        register("delete",
                "Delete operation parameters (DelParameter)",
                field("afterDelCtrlField", "Control field after delete", "String", false, null,
                        "Control field after delete"),
                field("listDelScope", "List delete scope", "Object", false, null,
                        "List delete scope"),
                field("enableTrashData", "Enable trash", "Boolean", false, false,
                        "Whether to enable trash"),
                field("enableTrashView", "Enable trash view", "Boolean", false, false,
                        "Whether to enable trash view"),
                field("enableRestoreData", "Enable data restore", "Boolean", false, false,
                        "Whether to enable data restore"));

        // ------------------------------------------------------------------ //
        //  状态转换 / valid / invalid  →  StatusConvertParameter / ValidParameter
        // ------------------------------------------------------------------ //

        register("statusconvert",
                "Status convert operation parameters (StatusConvertParameter)",
                field("statusFieldId", "Status field ID", "String", false, null,
                        "Status field ID"),
                field("value", "Status value", "String", false, null,
                        "Target status value"),
                field("isFullBillOperate", "Full bill operation", "Boolean", false, false,
                        "Whether full bill operation"));

        // valid / invalid 共用
        register("valid",
                "Valid operation parameters (ValidParameter)",
                field("statusFieldId", "Status field ID", "String", false, null,
                        "Status field ID"),
                field("value", "Status value", "String", false, null,
                        "Target status value"),
                field("keepLink", "Keep link", "Boolean", false, false,
                        "Whether to keep link"));
        // invalid takes valid's fields, including keepLink with its false default, because valid
        // is registered just above.
        registerAlias("invalid", "Invalid operation parameters (ValidParameter)", "valid");

        // ------------------------------------------------------------------ //
        //  新增分录行 / 删除分录行 / 插入分录行 / 分录导航 / 移动 / 批填 / 分录配置 / 视图切换
        //  共用 EntryOpParameter
        // ------------------------------------------------------------------ //

        OperationTypeSchema entrySchema = new OperationTypeSchema("newentry",
                "Entry operation parameters (EntryOpParameter)",
                Collections.singletonList(
                        field("entryId", "Entry entity ID", "Object", false, null,
                                "Target entry entity ID")));

        // newentry is put directly rather than through register. This keeps entrySchema in a local
        // variable, and the loop below copies its description and field list into eleven more
        // keys.
        SCHEMAS.put("newentry", entrySchema);
        // 以下 key 共用 newentry 的描述和字段列表
        for (String entryOp : new String[]{
                "deleteentry", "insertentry",
                "firstentry", "nextentry", "previousentry", "lastentry",
                "moveentrydown", "moveentryup",
                "batchfillentry", "configuregrid", "switchentryview"}) {
            // Each key gets its own OperationTypeSchema, with its own operationType but newentry's
            // description and whatever entrySchema.getFields() returns. As a result, all these
            // keys offer only entryId. deleteentry is included here and then replaced by the
            // register call that follows. That call must stay after this loop, or the loop would
            // put back the one-field version. Because SCHEMAS is a LinkedHashMap, the replacement
            // keeps deleteentry in its earlier position.
            SCHEMAS.put(entryOp, new OperationTypeSchema(entryOp,
                    entrySchema.getDescription(), entrySchema.getFields()));
        }

        // deleteentry 单独补充字段
        register("deleteentry",
                "Delete entry row operation parameters (EntryOpParameter)",
                field("entryId", "Entry entity ID", "Object", false, null,
                        "Target entry entity ID"),
                field("afterDelRowFocus", "Focus after row delete", "String", false, null,
                        "Focus position after row delete, 'lostFocus' means lose focus"));

        // ------------------------------------------------------------------ //
        //  复制分录行 / 批量复制行  →  CopyEntryParameter
        // ------------------------------------------------------------------ //

        register("copyentryrow",
                "Copy entry row operation parameters (CopyEntryParameter)",
                field("entryId", "Entry entity ID", "Object", false, null,
                        "Target entry entity ID"),
                field("isCopyRelateEntity", "Copy related entity", "Object", false, null,
                        "Whether to copy related entity"),
                field("checkDisabled", "Check disabled data", "Boolean", false, true,
                        "Whether to check disabled data"),
                field("copyEntryPos", "Copy position", "String", false, null,
                        "'next' means insert to next row"));
        // batchcopyentry takes copyentryrow's four fields, including checkDisabled, which defaults
        // to true.
        registerAlias("batchcopyentry",
                "Batch copy entry row operation parameters (CopyEntryParameter)", "copyentryrow");

        // ------------------------------------------------------------------ //
        //  打开表单  →  OpenFormParameter
        // ------------------------------------------------------------------ //

        register("openform",
                "Open form operation parameters (OpenFormParameter)",
                field("form", "Target form ID", "String", true, null,
                        "Target form ID (required)"),
                field("modelType", "Page type", "String", true, null,
                        "Page type (required)"),
                field("showType", "Show type", "String", false, null,
                        "Show type"),
                field("targetKey", "Target key", "String", false, null,
                        "Target key, required for specific showType"),
                field("mobileBillNumber", "Mobile bill number", "String", false, null,
                        "Mobile bill number"));

        // ------------------------------------------------------------------ //
        //  调用列表  →  CallListParameter
        // ------------------------------------------------------------------ //

        register("calllist",
                "Call list operation parameters (CallListParameter)",
                field("showType", "Show type", "String", false, null,
                        "Show type"));

        // ------------------------------------------------------------------ //
        //  下推 / 下推并保存  →  PushAndSaveParameter
        // ------------------------------------------------------------------ //

        register("push",
                "Push operation parameters (PushAndSaveParameter)",
                field("targetBill", "Target bill number", "String", true, null,
                        "Target bill number (required, except @all)"),
                field("ruleId", "Conversion rule ID", "String", true, null,
                        "Conversion rule ID (required, @all means all rules)"));
        // pushandsave inherits both required fields of push. The required flag stays true for
        // both; the @all exception for targetBill and ruleId exists only in the description text.
        registerAlias("pushandsave",
                "Push and save operation parameters (PushAndSaveParameter)", "push");

        // ------------------------------------------------------------------ //
        //  导入 / 导出分录 / 导出列表 / 导出 Excel / 同步导出 / 导出报表 / 查看流程图
        // ------------------------------------------------------------------ //

        register("importdata",
                "Import operation parameters (ImportParameter)",
                field("plugins", "Import plugin", "String", false, null,
                        "Import plugin JSON"));

        // Here plugins is a parameter-level field typed String that holds plugin JSON. The common
        // property list also has a plugins entry, typed List<Map>. The two are separate entries in
        // separate lists.
        register("exportentry",
                "Export entry operation parameters (ExportEntryParam)",
                field("plugins", "Export plugin", "String", false, null,
                        "Export plugin JSON"),
                field("entryId", "Entry entity ID", "Object", false, null,
                        "Target entry entity ID"));

        register("exportlist",
                "Export list operation parameters (ExportParameter)",
                field("byList", "Export by list", "Object", false, null,
                        "Whether to export by list"));

        // exportexcel 基础报表参数
        register("exportexcel",
                "Export Excel operation parameters (ReportExportParameter)",
                field("exportSum", "Export summary row", "Boolean", false, false,
                        "Whether to export summary row"));
        // syncexportexcel / exportreport 共用
        registerAlias("syncexportexcel",
                "Sync export Excel operation parameters (ReportExportParameter)", "exportexcel");
        // syncexportexcel and exportreport both alias exportexcel, so all three keys expose only
        // exportSum, which defaults to false.
        registerAlias("exportreport",
                "Export report operation parameters (ReportExportParameter)", "exportexcel");

        register("viewflowchart",
                "View flowchart operation parameters (FlowchartParameter)",
                field("entityKey", "Entity key", "String", false, null,
                        "Entity key"),
                field("idField", "Bill ID field", "String", false, null,
                        "Bill ID field"));

        // ------------------------------------------------------------------ //
        //  通用属性 schema（所有操作类型的 addOperation 顶层字段）
        // ------------------------------------------------------------------ //

        COMMON_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
                field("confirmMsg", "Confirm message before operation", "String", false, null,
                        "Empty means no confirm dialog"),
                field("successMsg", "Success message", "String", false, null,
                        "Message after operation success"),
                field("logEnable", "Log operation", "Boolean", false, false,
                        "Whether to log operation"),
                field("opMessageEnable", "Record operation reason", "Boolean", false, false,
                        "Whether to record operation reason"),
                field("saveAndSubmit", "Save and submit", "Boolean", false, false,
                        "Only valid for submit type"),
                field("permissionItemId", "Permission item ID", "String", false, null,
                        "Associated permission item ID"),
                field("permissionItemName", "Permission item name", "String", false, null,
                        ResManager.loadKDString(
                                "Permission item name (alternative to permissionItemId, e.g. '提交'、'审核'), see permission item list",
                                "OperationTypeSchemaRegistry_0", "bos-designer-ai")),
                field("plugins", "Operation plugin list", "List<Map>", false, null,
                        "Operation plugin list"),
                field("validations", "Validation rule list", "List<Map>", false, null,
                        "Only valid for entity operation (entityOperation=true)"),
                field("refreshFieldIds", "Refresh fields after operation", "List<String>", false, null,
                        "Only valid for entity operation (entityOperation=true)"),
                field("opBizRules",
                        "Operation biz rules (server-side services)",
                        "List<Map>", false, null,
                        "Only valid for entity operation (entityOperation=true), each element is a serialized OpBizRuleElement Map")
        ));
    }

    /**
     * This blank final is assigned at the end of the static block above. Java allows that forward
     * assignment and rejects any path that leaves the field unassigned or assigns it twice. The
     * list is wrapped in Collections.unmodifiableList, so add, remove or set on it throws
     * UnsupportedOperationException. The permissionItemName description is resolved once through
     * ResManager.loadKDString during class initialization, and the string kept is whatever that
     * call returned then.
     */
    private static final List<OperationParamFieldSchema> COMMON_PROPERTIES;

    /**
     * The class only holds static lookups, so the private constructor means it is never
     * instantiated.
     */
    private OperationTypeSchemaRegistry() {
    }

    /**
     * 获取操作类型的 parameter schema
     *
     * @param operationType 操作类型标识（小写）
     * @return OperationTypeSchema，未知类型返回 null
     */
    public static OperationTypeSchema get(String operationType) {
        // This is an exact, case-sensitive lookup against the lowercase keys registered above.
        // "Save" or " save" returns null just like an unknown type, so a caller must pass the key
        // already in lowercase and treat null as unsupported. A null argument also yields null,
        // since LinkedHashMap accepts a null key.
        return SCHEMAS.get(operationType);
    }

    /**
     * 获取所有操作类型共有的顶层属性 schema
     *
     * @return 通用属性字段列表
     */
    public static List<OperationParamFieldSchema> getCommonProperties() {
        // Returns the same unmodifiable list on every call, whatever the operation type. Entries
        // such as saveAndSubmit and validations state their limits only in their description text.
        return COMMON_PROPERTIES;
    }

    // ------------------------------------------------------------------ //
    //  内部辅助
    // ------------------------------------------------------------------ //

    private static void register(String operationType, String description,
                                  OperationParamFieldSchema... fields) {
        // Arrays.asList gives a fixed-size list backed by the varargs array. Called with no
        // fields, the schema receives an empty list, not null.
        SCHEMAS.put(operationType, new OperationTypeSchema(operationType, description, Arrays.asList(fields)));
    }

    /** 别名类型共享 source schema 的字段列表；source 未注册时不做处理 */
    private static void registerAlias(String aliasType, String description, String sourceType) {
        // Reads the source schema as it stands at this point, so the alias gets the fields
        // registered so far for sourceType.
        OperationTypeSchema source = SCHEMAS.get(sourceType);
        // An unknown source is skipped without an error, which leaves the alias key absent so that
        // get returns null for it. A misspelt source name therefore shows up only at lookup time.
        if (source != null) {
            // The alias keeps its own key and description but takes source's field list as
            // returned by getFields().
            SCHEMAS.put(aliasType, new OperationTypeSchema(aliasType, description, source.getFields()));
        }
    }

    /**
     * A positional shorthand for the OperationParamFieldSchema constructor. The argument order is
     * key, display name, type label, required, default value, description. The default is an
     * Object, so Boolean defaults are autoboxed and fields without a default pass null.
     */
    private static OperationParamFieldSchema field(String key, String name, String type,
                                                    boolean required, Object defaultValue,
                                                    String description) {
        return new OperationParamFieldSchema(key, name, type, required, defaultValue, description);
    }
}
