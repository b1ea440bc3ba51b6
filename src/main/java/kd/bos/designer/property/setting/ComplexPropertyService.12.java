/*
 * Validates and writes four designer properties on a form's layout metadata: the hidden initial
 * columns and instant-sync settings of an entry grid, the default fields of a filter view, and the
 * sort fields of a list control. Every public method follows the same path. It loads the metadata
 * context for the form number, confirms the form is editable, rebuilds the key index and looks up
 * the control by key, checking its type. It then collects the keys or field names the control
 * accepts, validates the caller's items in order, replaces the whole property and saves through
 * MetaPropertyService.saveMetadata. Failures come back as a PropertyResult instead of an
 * exception.
 */
package kd.bos.designer.property.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.entity.filter.SortType;
import kd.bos.filter.DefaultHiddenField;
import kd.bos.form.control.grid.InstantSync;
import kd.bos.list.FieldSort;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;

/**
 * Holds only static methods and no fields; each call loads and saves its own metadata context, so
 * calls do not depend on each other.
 */
public final class ComplexPropertyService {

    /**
     * setInitField — 单据体默认显示列配置。initField 格式：
     * {@code [{fieldkey, isvisible}]}。仅 {@code isvisible=false}（即初始隐藏）的列进入配置；
     * 未传入任何项时 {@code initField} 保存为空列表。
     * fieldkey 必须存在于单据体的子控件（含嵌套容器）中，禁止重复 fieldkey，isvisible 仅支持 "true"/"false"，缺省为 "false"。
     */
    public static PropertyResult setInitField(String formNumber, String elementKey, List<Map<String, Object>> initFieldItems) {
        // Any exception from loading, lookup or saving is caught at the end and turned into a
        // failure labelled InitField, so callers only ever receive a PropertyResult.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            // A null context means no form matches formNumber; checking it first keeps later steps
            // from touching a missing metadata object.
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            // A non-null message from checkEditable blocks the change and is returned unchanged as
            // the failure text.
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_IF_0", "bos-designer-ai", new Object[0]));
            }
            // The index is rebuilt before getItemByKey so the lookup sees the current controls;
            // every setter here does this before its lookup.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_IF_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            if (!(controlAp instanceof EntryAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是单据体，无法设置默认显示列。", "ComplexPropertyService_IF_2", "bos-designer-ai", new Object[0]));
            }
            // 收集单据体下所有子控件的 fieldkey（含递归进入的容器）
            Set<String> validFieldKeys = new HashSet<>();
            // EntryAp was already checked, so this branch only guards the cast; collectFieldKeys
            // walks nested containers, so keys inside a container within the entry are accepted
            // too.
            if (controlAp instanceof ContainerAp) {
                collectFieldKeys(((ContainerAp) controlAp).getItems(), validFieldKeys);
            }
            // Starts empty, so a null or empty item list saves an empty list and clears any
            // existing hidden-column configuration.
            List<Map<String, String>> initField = new ArrayList<>();
            if (initFieldItems != null && !initFieldItems.isEmpty()) {
                // Fails only when items were supplied but the entry has no keyed children; an
                // empty request never reaches this check.
                if (validFieldKeys.isEmpty()) {
                    return PropertyResult.fail(ResManager.loadKDString("单据体中没有可配置的字段。", "ComplexPropertyService_IF_6", "bos-designer-ai", new Object[0]));
                }
                Set<String> keySet = new HashSet<>();
                // Items are checked in order and the first bad one ends the call with nothing
                // written; positions in messages are 1-based, so the third item reports 3.
                for (int i = 0; i < initFieldItems.size(); i++) {
                    Map<String, Object> item = initFieldItems.get(i);
                    String fieldkey = toStr(item.get("fieldkey"));
                    if (StringUtils.isBlank(fieldkey)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 fieldkey 不能为空。", "ComplexPropertyService_IF_3", "bos-designer-ai", new Object[0]), String.valueOf(i + 1)));
                    }
                    // Set.add returns false on a repeat, so recording and duplicate detection
                    // happen in one step; e.g. keys a, b, a fail at the third item naming 'a'.
                    if (!keySet.add(fieldkey)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("fieldkey '%1$s' 重复。", "ComplexPropertyService_IF_4", "bos-designer-ai", new Object[0]), fieldkey));
                    }
                    if (!validFieldKeys.contains(fieldkey)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("fieldkey '%1$s' 不存在于单据体 '%2$s' 的子控件中。", "ComplexPropertyService_IF_5", "bos-designer-ai", new Object[0]), fieldkey, elementKey));
                    }
                    // A missing isvisible counts as false, meaning the column starts hidden.
                    String isvisible = item.containsKey("isvisible") ? toStr(item.get("isvisible")) : "false";
                    // The comparison is exact and case-sensitive, so values such as "TRUE" or "1"
                    // fail with the item's position.
                    if (!"true".equals(isvisible) && !"false".equals(isvisible)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 isvisible 值无效: '%2$s'，仅支持 \"true\" 或 \"false\"。", "ComplexPropertyService_IF_7", "bos-designer-ai", new Object[0]), String.valueOf(i + 1), isvisible));
                    }
                    // 只有 isvisible=false（初始隐藏）的列才进入 initField 配置
                    if ("false".equals(isvisible)) {
                        // Every stored entry has isvisible "false"; e.g. items {a,true} and
                        // {b,false} save only [{fieldkey:b, isvisible:false}].
                        Map<String, String> initItem = new HashMap<>(4);
                        initItem.put("fieldkey", fieldkey);
                        initItem.put("isvisible", isvisible);
                        initField.add(initItem);
                    }
                }
            }
            ((EntryAp) controlAp).setInitField(initField);
            // The save result becomes the call's result; every validation failure above returns
            // before the entry is modified.
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // If the exception has no message, String.format inserts the text null in its place.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "InitField", e.getMessage()));
        }
    }


    /**
     * setInstantSync — 单据体数据实时同步配置。instantSyncData 结构：
     * <pre>{
     *   "click": true,
     *   "dbclick": true,
     *   "columns": [{"fieldkey": "col1", "canUpdate": true}]
     * }</pre>
     * click/dbclick 缺省为 true，值为 false 的项写入 {@link InstantSync} 的 action（逗号分隔）。
     * 列级仅 {@code canUpdate=false} 的列写入 columns；fieldkey 必须是单据体的直接子控件。
     * action 与 columns 均为空，或未传入任何数据时，移除 instantSync。
     */
    public static PropertyResult setInstantSync(String formNumber, String elementKey, Map<String, Object> instantSyncData) {
        // Runs the same load, editability, key and type checks as setInitField, with failure
        // messages keyed IS_*.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_IS_0", "bos-designer-ai", new Object[0]));
            }
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_IS_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            if (!(controlAp instanceof EntryAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是单据体，无法设置数据实时同步。", "ComplexPropertyService_IS_2", "bos-designer-ai", new Object[0]));
            }
            EntryAp entryAp = (EntryAp) controlAp;
            // 未传入任何配置 = 移除 instantSync（null）
            if (instantSyncData == null || instantSyncData.isEmpty()) {
                // Both a null map and an empty map take this path and save immediately, without
                // any column validation.
                entryAp.setInstantSync(null);
                return MetaPropertyService.saveMetadata(ctx);
            }
            // click/dbclick 为 false 时写入 action
            StringBuilder actionBuilder = new StringBuilder();
            // An absent click or dbclick defaults to enabled, so only an explicit false disables
            // that action.
            boolean clickEnabled = instantSyncData.containsKey("click") ? toBool(instantSyncData.get("click")) : true;
            boolean dbclickEnabled = instantSyncData.containsKey("dbclick") ? toBool(instantSyncData.get("dbclick")) : true;
            // Disabled actions are listed, not enabled ones: click false with dbclick true yields
            // "click"; both false yield "click,dbclick".
            if (!clickEnabled) {
                actionBuilder.append("click").append(",");
            }
            if (!dbclickEnabled) {
                actionBuilder.append("dbclick").append(",");
            }
            // Drops the trailing comma appended after each name; when nothing is disabled the
            // builder is empty and action stays an empty string.
            if (actionBuilder.length() > 0) {
                actionBuilder.deleteCharAt(actionBuilder.length() - 1);
            }
            String action = actionBuilder.toString();
            // columns 转映射：canUpdate=false 的列进入映射，canUpdate=true（默认）不进映射
            Map<String, Object> columns = new HashMap<>();
            // A missing columns key and an explicit null value both leave columns empty without
            // error; any other non-List value fails.
            if (instantSyncData.containsKey("columns")) {
                Object columnsObj = instantSyncData.get("columns");
                if (columnsObj != null && !(columnsObj instanceof List)) {
                    return PropertyResult.fail(ResManager.loadKDString("columns 必须是 List 类型。", "ComplexPropertyService_IS_6", "bos-designer-ai", new Object[0]));
                }
                if (columnsObj instanceof List) {
                    // An unchecked cast: elements are assumed to be maps, and a different element
                    // type surfaces as a ClassCastException caught at the end.
                    List<Map<String, Object>> columnItems = (List<Map<String, Object>>) columnsObj;
                    Set<String> validFieldKeys = new HashSet<>();
                    // Unlike setInitField, only direct children of the entry are valid keys, so a
                    // field inside a container within the entry is rejected here.
                    List<ControlAp<?>> childItems = entryAp.getItems();
                    if (childItems != null) {
                        for (ControlAp<?> child : childItems) {
                            if (StringUtils.isNotBlank(child.getKey())) {
                                validFieldKeys.add(child.getKey());
                            }
                        }
                    }
                    // An empty columns list passes even when the entry has no children; it simply
                    // adds nothing.
                    if (!columnItems.isEmpty() && validFieldKeys.isEmpty()) {
                        return PropertyResult.fail(ResManager.loadKDString("单据体中没有可配置的字段。", "ComplexPropertyService_IS_7", "bos-designer-ai", new Object[0]));
                    }
                    Set<String> keySet = new HashSet<>();
                    // Each item is checked for a blank key, then a repeat, then existence; the
                    // first failure ends the call with nothing saved.
                    for (int i = 0; i < columnItems.size(); i++) {
                        Map<String, Object> item = columnItems.get(i);
                        String fieldkey = toStr(item.get("fieldkey"));
                        if (StringUtils.isBlank(fieldkey)) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 个列配置的 fieldkey 不能为空。", "ComplexPropertyService_IS_3", "bos-designer-ai", new Object[0]), String.valueOf(i + 1)));
                        }
                        if (!keySet.add(fieldkey)) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString("列配置的 fieldkey '%1$s' 重复。", "ComplexPropertyService_IS_4", "bos-designer-ai", new Object[0]), fieldkey));
                        }
                        if (!validFieldKeys.contains(fieldkey)) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString("fieldkey '%1$s' 不存在于单据体 '%2$s' 的子控件中。", "ComplexPropertyService_IS_5", "bos-designer-ai", new Object[0]), fieldkey, elementKey));
                        }
                        // canUpdate defaults to true when the key is absent.
                        boolean canUpdate = item.containsKey("canUpdate") ? toBool(item.get("canUpdate")) : true;
                        if (!canUpdate) {
                            // canUpdate=true 是默认行为，不入映射；仅 canUpdate=false 进入映射
                            Map<String, Object> canUpdateMap = new HashMap<>(1);
                            canUpdateMap.put("canUpdate", false);
                            // Each locked column maps to {canUpdate:false}; e.g. columns
                            // [{col1,false}, {col2,true}] produce {col1:{canUpdate:false}}.
                            columns.put(fieldkey, canUpdateMap);
                        }
                    }
                }
            }
            // action 为空且 columns 为空 → 整个 InstantSync 对象移除；否则 new InstantSync 含 action+columns
            if (StringUtils.isBlank(action) && columns.isEmpty()) {
                entryAp.setInstantSync(null);
            } else {
                InstantSync instantSync = new InstantSync();
                instantSync.setAction(action);
                // An empty column map is stored as null rather than an empty map, so an
                // action-only setting carries no columns entry.
                instantSync.setColumns(columns.isEmpty() ? null : columns);
                entryAp.setInstantSync(instantSync);
            }
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Unexpected errors, including a failed cast of column items, are reported under the
            // label InstantSync.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "InstantSync", e.getMessage()));
        }
    }

    /** 递归收集单据体子控件中的所有 key */
    private static void collectFieldKeys(List<ControlAp<?>> items, Set<String> keys) {
        // Recursion is depth-first: each item's non-blank key is added, then any ContainerAp is
        // descended, so keys from every nesting level land in one flat set. A null list at any
        // level is skipped, and keys shared by several items collapse into one entry.
        if (items == null) {
            return;
        }
        for (ControlAp<?> item : items) {
            if (StringUtils.isNotBlank(item.getKey())) {
                keys.add(item.getKey());
            }
            if (item instanceof ContainerAp) {
                collectFieldKeys(((ContainerAp) item).getItems(), keys);
            }
        }
    }

    /**
     * setDefaultHiddenFields — 过滤视图的默认字段。每项结构：{@code {FieldName}}。
     * 按传入的 FieldName 重置 {@link DefaultHiddenField} 列表。
     * 过滤视图有过滤列时，FieldName 必须存在于其过滤列中，禁止重复 FieldName。
     */
    public static PropertyResult setDefaultHiddenFields(String formNumber, String elementKey, List<Map<String, Object>> fieldNames) {
        // Runs the same load, editability, key and type checks as the other setters, with failure
        // messages keyed DHF_*.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_DHF_0", "bos-designer-ai", new Object[0]));
            }
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_DHF_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            if (!(controlAp instanceof FilterGridViewAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是过滤视图，无法设置初始字段。", "ComplexPropertyService_DHF_2", "bos-designer-ai", new Object[0]));
            }
            FilterGridViewAp filterGridViewAp = (FilterGridViewAp) controlAp;
            // 收集过滤视图直接下级的 CommonFilterColumnAp 的字段名
            Set<String> validFieldNames = new HashSet<>();
            // Scans every item in the form metadata and matches on parent id, so only
            // CommonFilterColumnAp items directly under this view count; deeper descendants are
            // excluded.
            for (ControlAp<?> item : ctx.formMetadata.getItems()) {
                if (controlAp.getId().equals(item.getParentId()) && item instanceof CommonFilterColumnAp) {
                    String fn = ((CommonFilterColumnAp) item).getFieldName();
                    if (StringUtils.isNotBlank(fn)) {
                        validFieldNames.add(fn);
                    }
                }
            }
            // Starts empty, so a null or empty request clears the default fields.
            List<DefaultHiddenField> defaultFields = new ArrayList<>();
            if (fieldNames != null && !fieldNames.isEmpty()) {
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < fieldNames.size(); i++) {
                    Map<String, Object> item = fieldNames.get(i);
                    String fn = toStr(item.get("FieldName"));
                    if (StringUtils.isBlank(fn)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 FieldName 不能为空。", "ComplexPropertyService_DHF_3", "bos-designer-ai", new Object[0]), String.valueOf(i + 1)));
                    }
                    if (!seen.add(fn)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("FieldName '%1$s' 重复。", "ComplexPropertyService_DHF_4", "bos-designer-ai", new Object[0]), fn));
                    }
                    // When the view has no filter columns, validFieldNames is empty and any
                    // non-blank, non-repeated name is accepted.
                    if (!validFieldNames.isEmpty() && !validFieldNames.contains(fn)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("FieldName '%1$s' 不存在于过滤视图 '%2$s' 的过滤列中。", "ComplexPropertyService_DHF_5", "bos-designer-ai", new Object[0]), fn, elementKey));
                    }
                    // Entries are appended in request order.
                    DefaultHiddenField dhf = new DefaultHiddenField();
                    dhf.setFieldName(fn);
                    defaultFields.add(dhf);
                }
            }
            // The whole list on the filter view is replaced by the validated one.
            filterGridViewAp.setDefaultShowFields(defaultFields);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Unexpected errors are reported under the label DefaultHiddenFields.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "DefaultHiddenFields", e.getMessage()));
        }
    }

    /**
     * setListSortSetting — 列表排序字段，支持多个。
     * 直接按传入的 fieldName 重置排序列表，不追加；sortType 缺省为 ASC。
     * 列表控件下有列时，fieldName 必须是其下级列的字段，禁止重复 fieldName。
     */
    public static PropertyResult setListSortSetting(String formNumber, String elementKey, List<Map<String, Object>> sortItems) {
        // Runs the same load, editability, key and type checks as the other setters, with failure
        // messages keyed LSS_*.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_LSS_0", "bos-designer-ai", new Object[0]));
            }
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_LSS_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            if (!(controlAp instanceof BillListAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是列表控件，无法设置排序。", "ComplexPropertyService_LSS_2", "bos-designer-ai", new Object[0]));
            }
            BillListAp billListAp = (BillListAp) controlAp;
            Set<String> validSortFields = new HashSet<>();
            // 反复扩展，收集列表控件所有下级控件的 id
            Set<String> descendantIds = new HashSet<>();
            // The list control's own id seeds the set, so its direct children match on parent id
            // in the first pass.
            descendantIds.add(billListAp.getId());
            boolean expanded = true;
            // Full passes over all items repeat until one adds no new id, which also catches
            // children listed before their parents. E.g. list L, group G under L and column C
            // under G, with C listed before G: pass one adds G, pass two adds C, and pass three
            // adds nothing and ends the loop.
            while (expanded) {
                expanded = false;
                for (ControlAp<?> it : ctx.formMetadata.getItems()) {
                    // descendantIds.add returns true only for a new id, so revisiting known items
                    // never sets expanded and the loop always terminates.
                    if (it.getParentId() != null && descendantIds.contains(it.getParentId())
                            && descendantIds.add(it.getId())) {
                        expanded = true;
                    }
                }
            }
            for (ControlAp<?> it : ctx.formMetadata.getItems()) {
                // Valid sort fields come from getListFieldId of descendant ListColumnAp items, not
                // from their control keys, so a fieldName must match a list field id.
                if (it instanceof ListColumnAp && descendantIds.contains(it.getId())) {
                    String fid = ((ListColumnAp) it).getListFieldId();
                    if (StringUtils.isNotBlank(fid)) {
                        validSortFields.add(fid);
                    }
                }
            }
            List<FieldSort> sortSetting = new ArrayList<>();
            if (sortItems != null && !sortItems.isEmpty()) {
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < sortItems.size(); i++) {
                    Map<String, Object> item = sortItems.get(i);
                    String fieldName = toStr(item.get("fieldName"));
                    if (StringUtils.isBlank(fieldName)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 fieldName 不能为空。", "ComplexPropertyService_LSS_3", "bos-designer-ai", new Object[0]), String.valueOf(i + 1)));
                    }
                    if (!seen.add(fieldName)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("fieldName '%1$s' 重复。", "ComplexPropertyService_LSS_4", "bos-designer-ai", new Object[0]), fieldName));
                    }
                    // An empty validSortFields set, meaning no descendant column carries a field
                    // id, disables the existence check so any name is accepted.
                    if (!validSortFields.isEmpty() && !validSortFields.contains(fieldName)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("fieldName '%1$s' 不存在于列表控件 '%2$s' 的列中。", "ComplexPropertyService_LSS_6", "bos-designer-ai", new Object[0]), fieldName, elementKey));
                    }
                    // getOrDefault supplies ASC only when the key is missing; upper-casing makes
                    // "desc" valid as DESC, while a value such as "down" fails, reporting "DOWN".
                    String sortTypeStr = toStr(item.getOrDefault("sortType", "ASC")).toUpperCase();
                    SortType sortType;
                    switch (sortTypeStr) {
                        case "ASC":
                            sortType = SortType.ASC;
                            break;
                        case "DESC":
                            sortType = SortType.DESC;
                            break;
                        default:
                            return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 项的 sortType 值无效: '%2$s'，仅支持 \"ASC\" 或 \"DESC\"。", "ComplexPropertyService_LSS_5", "bos-designer-ai", new Object[0]), String.valueOf(i + 1), sortTypeStr));
                    }
                    // Sort entries keep the request order.
                    sortSetting.add(new FieldSort(fieldName, sortType));
                }
            }
            // The previous sort list is replaced entirely, and a null or empty request leaves an
            // empty list.
            billListAp.setSortSetting(sortSetting);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Unexpected errors are reported under the label ListSortSetting.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "ListSortSetting", e.getMessage()));
        }
    }

}
