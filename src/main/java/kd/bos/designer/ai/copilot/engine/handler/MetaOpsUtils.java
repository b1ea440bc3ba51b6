/*
 * Static helpers used by the copilot metadata handlers to read loosely typed request maps and to
 * locate and reposition items in entity, form and list metadata. The parse and opt methods turn
 * map values, which may be null, numbers or padded strings, into ints, booleans, codes or trimmed
 * strings, usually falling back to a default or null instead of throwing. The find methods make
 * linear scans of a metadata object's getItems() list and return the first match, so item order
 * decides ties. insertIntoParentAtIndex keeps a parent container's own items and the form's flat
 * items list in step, renumbering indexes after each move. Lookups that fall back to a default log
 * a warning.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 元数据操作公共工具类
 */
public class MetaOpsUtils {

    /**
     * Shared java.util.logging logger; lookup fallbacks log at warning, the fs_baseinfo hit at
     * info, and the unknown root type in getListMeta only at fine.
     */
    private static final Logger log = Logger.getLogger(MetaOpsUtils.class.getName());
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /**
     * Private constructor: the class holds only static methods and is never instantiated.
     */
    private MetaOpsUtils() {}


    /** 安全解析整型，失败时返回默认值 */
    public static int parseInt(Object obj, int defaultVal) {
        // Null yields the default, but any Number is narrowed with intValue, so 3.9 gives 3 and
        // the default is not used.
        if (obj == null) return defaultVal;
        if (obj instanceof Number) return ((Number) obj).intValue();
        // Strings are trimmed before parsing, so " 42 " gives 42, while "4.0", "abc" or a value
        // beyond the int range throws NumberFormatException and yields defaultVal.
        try { return Integer.parseInt(String.valueOf(obj).trim()); }
        catch (NumberFormatException e) { return defaultVal; }
    }

    /** 安全解析 boolean，
     * 优先使用此方法解析字段值，避免 Boolean.parseBoolean(String.valueOf(obj)) 在 null 时返回 false */
    public static boolean parseBoolean(Object obj, boolean defaultVal) {
        // Only null returns defaultVal; any other non-Boolean value goes through
        // Boolean.parseBoolean.
        if (obj == null) return defaultVal;
        if (obj instanceof Boolean) return (Boolean) obj;
        // After trimming, only a case-insensitive "true" gives true, so "yes", "1" or "" all give
        // false rather than defaultVal.
        return Boolean.parseBoolean(String.valueOf(obj).trim());
    }

    /**
     * 解析 summaryType 字段值
     */
    public static int parseSummaryType(String val) {
        // Null maps to 0, the same code as "NOT"/不汇总.
        if (val == null) return 0;
        // The value is trimmed and upper-cased, so " sum " matches SUM and gives 1; the Chinese
        // labels are unaffected by case and must match exactly.
        switch (val.trim().toUpperCase()) {
            case "NOT":
            case "不汇总": return 0;
            case "SUM":
            case "合计":   return 1;
            case "MAX":
            case "最大值": return 2;
            case "MIN":
            case "最小值": return 3;
            case "AVG":
            case "平均值": return 4;
            case "COUNT":
            case "计数":   return 5;
            default:
                // A value that matches no name is tried as a plain integer and returned without
                // range checking, so "3" gives 3 and "9" gives 9.
                try {
                    return Integer.parseInt(val.trim());
                } catch (NumberFormatException e) {
                    // Unparseable text such as "total" is logged and treated as 0, so a typo
                    // silently means no summary.
                    log.warning("[MetaOpsUtils] summaryType 无法解析: '" + val + "'，使用 0（不汇总）");
                    return 0;
                }
        }
    }

    /**
     * 从 FieldDef Map 解析 flexType
     */
    public static Integer parseFlexTypeFromDef(Map<String, Object> fieldDef) {
        // Null means either the map is null or the key is absent; callers can tell "not given"
        // from a given value this way.
        if (fieldDef == null || !fieldDef.containsKey("flexType")) return null;
        Object o = fieldDef.get("flexType");
        if (o instanceof Number) return ((Number) o).intValue();
        // A key present with a null value becomes the string "null", fails to parse and also
        // returns null, as does any non-numeric text.
        try { return Integer.parseInt(String.valueOf(o).trim()); }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * 从 Map 中安全提取非空字符串值
     */
    public static String optStr(Map<String, Object> map, String key) {
        // Returns null for a null map, a missing key, a null value or a value that is blank after
        // trimming; any other object is turned into text with String.valueOf, so 5 becomes "5".
        if (map == null || !map.containsKey(key)) return null;
        Object o = map.get(key);
        if (o == null) return null;
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * 辅助方法：去除可能的 ISV 前缀
     */
    public static String stripIsvPrefix(String key) {
        // Null becomes "" rather than null, so callers can call string methods on the result.
        if (key == null) return "";
        // Only the first underscore counts: "abc_name" gives "name", "a_b_c" gives "b_c", "_x"
        // gives "x".
        int idx = key.indexOf('_');
        // A key with no underscore, or whose only underscore is the last character such as
        // "name_", is returned unchanged.
        return (idx >= 0 && idx < key.length() - 1) ? key.substring(idx + 1) : key;
    }

    /**
     * 从 extra Map 中解析 afterField 参数，统一处理 null / 非 String / 空白值为 null。
     */
    public static String resolveAfterKey(Map<String, Object> extra) {
        // Same blank handling as optStr, but fixed to the "afterField" key and with no containsKey
        // check, since a missing key and a null value are treated alike.
        if (extra == null) return null;
        Object val = extra.get("afterField");
        if (val == null || String.valueOf(val).trim().isEmpty()) return null;
        return String.valueOf(val).trim();
    }

    /**
     * 从 FormItemAp 提取字段控件 key
     */
    public static String extractFieldApKey(Object item) {
        // EntryFieldAp is tested before FieldAp, so an object matching both is read through the
        // EntryFieldAp cast; anything else, including null, gives null.
        if (item instanceof EntryFieldAp) {
            return ((EntryFieldAp) item).getKey();
        }
        if (item instanceof FieldAp) {
            return ((FieldAp) item).getKey();
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 实体字段相关
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 查找实体字段（通过 id 精确匹配）
     */
    public static Field<?> findEntityFieldById(EntityMetadata entityMeta, String fieldId) {
        // Scans entity items in order and returns the first Field whose id equals fieldId;
        // non-Field items such as entities are skipped even if their id matches.
        if (fieldId == null || entityMeta == null) return null;
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Field && fieldId.equals(((Field<?>) item).getId())) {
                return (Field<?>) item;
            }
        }
        return null;
    }

    /**
     * 通过 key + parentId 查找实体字段 ID。
     *
     * <p>明细字段 key 在不同 entry 中可以重名，仅靠 key 匹配会选错 entry；
     * 加 entityParentId 后可精确锁定 key+parentId 组合。</p>
     *
     * @param entityParentId 字段所属实体的 id（null 表示不加 parentId 条件）
     */
    public static String findEntityFieldIdByKeyAndParent(EntityMetadata entityMeta,
            String fieldKey, String entityParentId) {
        // The first item in list order that matches wins; with entityParentId null the match is by
        // key alone, so a key used in several entries resolves to whichever comes first.
        if (fieldKey == null || entityMeta == null) return null;
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Field) {
                Field<?> f = (Field<?>) item;
                if (fieldKey.equals(f.getKey())
                        && (entityParentId == null || entityParentId.equals(f.getParentId()))) {
                    return f.getId();
                }
            }
        }
        return null;
    }

    /**
     * 判断指定字段的父实体是否为 EntryEntity（明细实体）。
     *
     * <p>实现方式：通过实体的 {@link Entity#getId()} 查找对应实体，
     * 再用 {@code instanceof} 判断类型。</p>
     *
     * @param entityParentId 字段的 parentId（来自 {@link Field#getParentId()}）
     * @param entityMeta     当前实体元数据
     */
    public static boolean isEntryField(String entityParentId, EntityMetadata entityMeta) {
        // Null parentId is treated as "not an entry field".
        if (entityParentId == null) return false;
        // 遍历 entityMeta 的 items，找到 id 与 parentId 匹配的实体，再判断实体类型
        for (EntityItem item : entityMeta.getItems()) {
            // The scan stops at the first item with this id, whatever its type; a matching
            // non-EntryEntity gives false and so does an id that is never found.
            if (entityParentId.equals(item.getId())) {
                return item instanceof EntryEntity;
            }
        }
        return false;
    }

    /**
     * 判断指定字段是否直接归属于主实体（MainEntity），而非任何 EntryEntity。
     *
     * @param fieldParentId   目标字段的 parentId（来自 {@link Field#getParentId()}）
     * @param entityMeta      当前实体元数据
     * @return {@code true} 表示 parentId 对应的实体是 MainEntity；否则为 {@code false}
     */
    public static boolean isMainEntityField(String fieldParentId, EntityMetadata entityMeta) {
        // Null parentId is treated as "not a main-entity field".
        if (fieldParentId == null) return false;
        for (EntityItem item : entityMeta.getItems()) {
            // Like isEntryField, the first item with this id decides the answer, so a field whose
            // parent is an EntryEntity gives false here.
            if (fieldParentId.equals(item.getId())) {
                return item instanceof MainEntity;
            }
        }
        return false;
    }

    /**
     * 查找字段所属的父实体（MainEntity 或 EntryEntity），
     * 找不到时返回 null。
     */
    public static Entity<?, ?> findParentEntity(String parentId, EntityMetadata entityMeta) {
        // Null parentId returns null without scanning.
        if (parentId == null) return null;
        for (EntityItem item : entityMeta.getItems()) {
            // Unlike isEntryField, both the id and the Entity type must match, so a non-Entity
            // item with the same id is passed over and the scan continues.
            if (parentId.equals(item.getId()) && item instanceof Entity) {
                return (Entity<?, ?>) item;
            }
        }
        return null;
    }

    /**
     * 从 FieldDef 解析引用基础资料的实体字段 id。
     * 优先用 refBaseFieldId；refBaseFieldId 不存在时用 refBaseFieldKey + entityParentId 查找。
     * 均无时返回 null。
     *
     * @param fieldDef 字段定义 Map
     * @param entityMeta 实体元数据
     * @param entityParentId 所在实体的 parentId（用于 key 查找时避免跨 entry 重名误匹配）
     */
    public static String resolveFlexRefBaseFieldId(Map<String, Object> fieldDef,
            EntityMetadata entityMeta, String entityParentId) {
        // Null fieldDef means no reference can be resolved.
        if (fieldDef == null) return null;
        Object rid = fieldDef.get("refBaseFieldId");
        // An explicit refBaseFieldId wins even when refBaseFieldKey is also present, and is
        // returned trimmed without checking that such a field exists.
        if (rid != null && !String.valueOf(rid).trim().isEmpty()) {
            return String.valueOf(rid).trim();
        }
        Object rkey = fieldDef.get("refBaseFieldKey");
        // Only when no usable id was given is the key looked up, scoped by entityParentId so a
        // same-named field in another entry is not picked; the lookup itself may return null.
        if (rkey != null && !String.valueOf(rkey).trim().isEmpty()) {
            return findEntityFieldIdByKeyAndParent(entityMeta, String.valueOf(rkey).trim(), entityParentId);
        }
        return null;
    }

    /**
     * 构建系统字段的公共套路：
     * 设置 id（genStringId）、key、name、fieldName、parentId。
     *
     * @param field      字段元数据对象（由调用方创建）
     * @param parentId   所属实体的 id
     * @param key        字段 key
     * @param name       字段名称（显示名）
     * @param columnName 对应数据库列名（fieldName）
     * @return 已填充基础属性的 Field 对象，调用方可继续设置特有属性后使用
     */
    public static Field<?> makeSysField(Field<?> field, String parentId,
                                         String key, String name, String columnName) {
        // The passed-in field is mutated and returned as the same instance; each call draws a
        // fresh id from DBServiceHelper.genStringId, so calling it twice on one field replaces its
        // id.
        field.setId(DBServiceHelper.genStringId());
        field.setKey(key);
        // The display name is wrapped in a LocaleString built from the single given string.
        field.setName(new LocaleString(name));
        field.setFieldName(columnName);
        field.setParentId(parentId);
        return field;
    }

    /**
     * 重新编号列表中 EntityItem 元素的 index 字段（0-based 连续编号），
     * 非 EntityItem 元素跳过。
     *
     * @param parentItems 实体元素列表
     */
    public static void renumberEntityItems(List parentItems) {
        // Only EntityItem elements consume a number: for [EntityItem A, other, EntityItem B], A
        // gets 0 and B gets 1.
        int idx = 0;
        for (Object item : parentItems) {
            if (item instanceof EntityItem) {
                ((EntityItem) item).setIndex(idx++);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 表单控件查找
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 通过 key 查找容器 Ap 的真实 id（ContainerAp 子类型）
     */
    public static String findContainerIdByKey(FormMetadata formMeta, String containerKey) {
        // Null key returns null; otherwise the first ContainerAp in the form's flat items with an
        // equal key supplies its id.
        if (containerKey == null) return null;
        List items = formMeta.getItems();
        if (items == null) return null;
        for (Object item : items) {
            if (item instanceof ContainerAp) {
                ContainerAp container = (ContainerAp) item;
                if (containerKey.equals(container.getKey())) return container.getId();
            }
        }
        return null;
    }

    /**
     * 通过 key 查找按钮控件 id，clazz 指定按钮类型
     */
    public static String findButtonIdByKey(FormMetadata formMeta, String buttonKey, Class<? extends ButtonAp> clazz) {
        // Null key returns null before the items list is touched.
        if (buttonKey == null) return null;
        List items = formMeta.getItems();
        if (items == null) return null;
        for (Object item : items) {
            // The clazz filter narrows matches to one button type, and the cast to ButtonAp always
            // holds because clazz is bounded by ButtonAp.
            if (clazz.isInstance(item)) {
                ButtonAp btn = (ButtonAp) item;
                if (buttonKey.equals(btn.getKey())) return btn.getId();
            }
        }
        return null;
    }

    /**
     * 按 key 精确查找 ToolbarAp，找不到时打印 warning 并返回 null，由调用方决定是否终止。
     *
     * @param formMeta   表单元数据
     * @param toolbarKey Toolbar 的 key；为 null/空字符串时使用 fallback 逻辑（取第一个非 AdvConToolbar）
     * @return Toolbar 的 id；找不到时返回 null
     */
    public static String findToolbarId(FormMetadata formMeta, String toolbarKey) {
        // A form whose items list is null has no toolbar to return.
        List items = formMeta.getItems();
        if (items == null) return null;

        // Without a key, the first plain ToolbarAp in item order is used; AdvConToolbarAp
        // instances are passed over, and a miss here returns null without logging.
        if (toolbarKey == null || toolbarKey.isEmpty()) {
            // 未传 key：fallback — 排除 AdvConToolbarAp，取第一个普通 ToolbarAp
            for (Object item : items) {
                if (item instanceof ToolbarAp && !(item instanceof AdvConToolbarAp)) {
                    return ((ToolbarAp) item).getId();
                }
            }
            return null;
        }

        // 传了 key：精确匹配
        for (Object item : items) {
            // With a key, any ToolbarAp matches, including an AdvConToolbarAp, since the exclusion
            // applies only to the fallback.
            if (item instanceof ToolbarAp) {
                ToolbarAp toolbar = (ToolbarAp) item;
                if (toolbarKey.equals(toolbar.getKey())) return toolbar.getId();
            }
        }
        // key 不存在时返回 null，并打印 warning
        log.warning("[MetaOpsUtils] findToolbarId: 未找到 key=" + toolbarKey + " 的 ToolbarAp");
        return null;
    }

    /**
     * 查找过滤面板父容器 id。
     *
     * <p>查找优先级（各阶段独立遍历，彼此不依赖遍历顺序）：</p>
     * <ol>
     *   <li>若存在 parentId 非空的 {@link AdvConAp}，返回其 parentId</li>
     *   <li>若存在 parentId 非空的 {@link FieldsetPanelAp}，返回其 parentId</li>
     *   <li>找 FlexPanelAp 且 key = "contentpanelflex" 的面板，返回其 id</li>
     * </ol>
     *
     * @param formMeta 表单元数据
     * @return AdvConAp / FieldsetPanelAp 的 parentId，或 contentpanelflex 面板的 id；均找不到则返回 null
     */
    public static String findAdvConParentId(FormMetadata formMeta) {
        // 第一阶段：优先找 AdvConAp
        for (kd.bos.metadata.form.ControlAp<?> item : formMeta.getItems()) {
            // An AdvConAp with a null or empty parentId is skipped and the scan continues, so a
            // later AdvConAp can still supply the result.
            if (item instanceof AdvConAp) {
                String parentId = item.getParentId();
                if (parentId != null && !parentId.isEmpty()) {
                    return parentId;
                }
            }
        }
        // 第二阶段：没有 AdvConAp 时，用 FieldsetPanelAp 的父容器代替
        for (kd.bos.metadata.form.ControlAp<?> item : formMeta.getItems()) {
            // This pass runs only when no AdvConAp produced a parentId, and it is a full separate
            // scan, so a FieldsetPanelAp earlier in the list never beats a later AdvConAp.
            if (item instanceof FieldsetPanelAp) {
                String parentId = item.getParentId();
                if (parentId != null && !parentId.isEmpty()) {
                    return parentId;
                }
            }
        }
        // 第三阶段：兜底，按 key = "contentpanelflex" 精确匹配 FlexPanelAp
        for (kd.bos.metadata.form.ControlAp<?> item : formMeta.getItems()) {
            // The last pass returns the panel's own id rather than its parentId, so the result's
            // meaning differs by which pass succeeded.
            if (item instanceof FlexPanelAp
                    && "contentpanelflex".equals(item.getKey())) {
                return item.getId();
            }
        }
        return null;
    }

    /**
     * 从列表元数据按 key 查找 ListColumnAp 列控件。
     *
     * @param listMeta   列表元数据
     * @param columnKey  列控件的 key
     * @return 找到的 ListColumnAp；未找到返回 null
     */
    public static ListColumnAp findListColumnByKey(FormMetadata listMeta, String columnKey) {
        // Null metadata or key returns null; the returned column is the live object in the list,
        // so changes made to it land in listMeta.
        if (listMeta == null || columnKey == null) return null;
        for (Object item : listMeta.getItems()) {
            if (item instanceof ListColumnAp) {
                ListColumnAp col = (ListColumnAp) item;
                if (columnKey.equals(col.getKey())) return col;
            }
        }
        return null;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 表单控件操作
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 按 key 同步表单字段控件（EntryFieldAp / FieldAp）的 name，命中第一个即返回
     */
    public static void syncFormItemName(FormMetadata formMeta, String key, String newName) {
        // key is dereferenced for each field control compared, so it must not be null; a null
        // items list means nothing is renamed.
        List items = formMeta.getItems();
        if (items == null) return;
        for (Object item : items) {
            if (item instanceof EntryFieldAp) {
                // EntryFieldAp 单独判断，避免被下面的 FieldAp 分支截走
                EntryFieldAp ap = (EntryFieldAp) item;
                // Only the first control with this key is renamed and the method returns; the
                // entity field's own name is not touched here.
                if (key.equals(ap.getKey())) { ap.setName(new LocaleString(newName)); return; }
            } else if (item instanceof FieldAp) {
                FieldAp ap = (FieldAp) item;
                if (key.equals(ap.getKey())) { ap.setName(new LocaleString(newName)); return; }
            }
        }
    }

    /**
     * 推断新按钮在容器内的插入 index。
     *
     * <p>优先使用 extra 中的 {@code "index"} 参数；
     * 若未指定则自动取同级 BarItemAp 的最大 index + 1，追加到末尾。</p>
     *
     * @param formMeta  表单元数据
     * @param extra     操作参数 Map（可含 {@code "index"} 键）
     * @param toolbarId 目标父容器 id（仅 extra 无 index 时，用于过滤同级；为 null 时不过滤）
     * @return 推断的 index 值
     */
    public static int resolveButtonIndex(FormMetadata formMeta, Map<String, Object> extra,
                                          String toolbarId) {
        // 1) extra 中有 "index" 参数，直接用
        if (extra != null && extra.containsKey("index")) {
            // A present "index" key with a null value falls through to the automatic case, while a
            // non-numeric value such as "abc" becomes 0 through parseInt and puts the button
            // first.
            Object idxObj = extra.get("index");
            if (idxObj != null) return parseInt(idxObj, 0);
        }
        // 2) 自动求最大 index + 1，追加到同级末尾
        int maxIndex = -1;
        // Starting from -1 means an empty toolbar yields index 0.
        List items = formMeta.getItems();
        if (items != null) {
            for (Object item : items) {
                if (item instanceof BarItemAp) {
                    BarItemAp btn = (BarItemAp) item;
                    // With toolbarId null every BarItemAp in the form counts; for siblings with
                    // indexes 0, 2 and 5 the result is 6, leaving gaps as they are.
                    if (toolbarId == null || toolbarId.equals(btn.getParentId())) {
                        int idx = btn.getIndex();
                        if (idx > maxIndex) maxIndex = idx;
                    }
                }
            }
        }
        return maxIndex + 1;
    }

    /**
     * 返回表头主面板的 id：
     * 优先取 key="fs_baseinfo" 的控件 id；其次取第一个非 EntryFieldAp 的 FieldAp 的 parentId
     * （须不等于 formMeta.getId()）；都找不到时 fallback 到 formMeta.getId()。
     */
    public static String findHeaderPanelId(FormMetadata formMeta) {
        // A null items list goes straight to the form's own id.
        List items = formMeta.getItems();
        if (items == null) return formMeta.getId();

        // 第一优先：精确查找 key="fs_baseinfo" 的主信息面板
        for (Object item : items) {
            if (item instanceof ControlAp) {
                ControlAp<?> ctrl = (ControlAp<?>) item;
                // A control keyed fs_baseinfo with a null id is ignored and the search continues,
                // so only a usable id ends this pass.
                if ("fs_baseinfo".equals(ctrl.getKey())) {
                    String id = ctrl.getId();
                    if (id != null) {
                        log.info("[MetaOpsUtils] findHeaderPanelId: 精确命中 fs_baseinfo，id=" + id);
                        return id;
                    }
                }
            }
        }

        // 第二优先：fallback — 找第一个非 EntryFieldAp 的 FieldAp，
        // 用其 parentId 作为主面板 id（适用于没有 fs_baseinfo 的表单）
        for (Object item : items) {
            // EntryFieldAp items are excluded so a detail-grid column is never taken as evidence
            // of the header panel.
            if (item instanceof FieldAp && !(item instanceof EntryFieldAp)) {
                String pid = ((FieldAp) item).getParentId();
                // A parentId equal to the form id is skipped, since that would point at the form
                // itself rather than a panel.
                if (pid != null && !pid.equals(formMeta.getId())) {
                    log.warning("[MetaOpsUtils] findHeaderPanelId: fs_baseinfo 未找到，" +
                            "fallback to first FieldAp.parentId=" + pid + " (may be fs_hideninfo, please check)");
                    return pid;
                }
            }
        }
        log.warning("[MetaOpsUtils] findHeaderPanelId: 无法找到面板，回退到 formMeta.getId()=" + formMeta.getId());
        // As a last resort the form id is returned, so callers always get a non-null id unless the
        // form's own id is null.
        return formMeta.getId();
    }

    /**
     * 在 formMeta 中按面板 id 查找承载控件的容器 Ap（ContainerAp）。
     *
     * <ol>
     *   <li>先按 id 精确匹配 ContainerAp 子类型</li>
     *   <li>再按 id 精确匹配 EntryAp（明细表控件本身也是容器）</li>
     * </ol>
     *
     * @param formMeta 目标表单
     * @param panelId  面板/容器 id
     * @return 匹配到的容器 Ap；找不到时返回 null
     */
    public static ContainerAp<?> findContainerByPanelId(FormMetadata formMeta, String panelId) {
        // Null id returns null before the items list is read.
        if (panelId == null) return null;
        // 第一优先：从 items 中直接找 ContainerAp 子类型（按 id 精确匹配）
        List<? extends kd.bos.metadata.form.ControlAp<?>> items = formMeta.getItems();
        // Returns the first ContainerAp whose id matches; getItems() is used without a null check
        // here.
        for (kd.bos.metadata.form.ControlAp<?> item : items) {
            if (item instanceof ContainerAp && panelId.equals(item.getId())) {
                return (ContainerAp<?>) item;
            }
        }
        // 第二优先：找 EntryAp（明细表本身也是容器）
        for (kd.bos.metadata.form.ControlAp<?> item : items) {
            // The second pass accepts an EntryAp with the id and returns it through a ContainerAp
            // cast.
            if (item instanceof EntryAp && panelId.equals(item.getId())) {
                return (ContainerAp<?>) item;
            }
        }
        return null;
    }

    /**
     * 表单元素父节点解析：将传入的 parentScope（可能是控件 key 或真实 id）
     * 转换为可用的父节点 id，解析顺序：
     *   1) 通过 formMeta.getItemByKey 精确匹配；
     *   2) 在 items 中按 getId() 二次匹配；
     *   3) 都找不到或 parentScope 为空 → 使用 rootAp.getId()（rootAp 为 null 时使用 formMeta.getId()）。
     *
     * @param formMeta      目标表单
     * @param parentScope   指定的父容器 key/id（可为 null / 空串）
     * @return 实际写入 parentId 字段的真实 id
     */
    public static String resolveFormParentId(FormMetadata formMeta, String parentScope) {
        // A null or empty scope means the form root: the root control's id when there is one,
        // otherwise the form id.
        if (parentScope == null || parentScope.isEmpty()) {
            return formMeta.getRootAp() != null ? formMeta.getRootAp().getId() : formMeta.getId();
        }
        // The index is created before getItemByKey, as insertIntoParentAtIndex also does, so the
        // key lookup runs after createIndex(true).
        formMeta.createIndex(true);
        ControlAp<?> ap = formMeta.getItemByKey(parentScope);
        // A key match wins over an id match, so if one control's key equals another control's id,
        // the keyed control is chosen.
        if (ap != null) return ap.getId();
        // 尝试直接按 id 匹配
        for (Object item : formMeta.getItems()) {
            if (item instanceof ControlAp) {
                ControlAp<?> cap = (ControlAp<?>) item;
                if (parentScope.equals(cap.getId())) return cap.getId();
            }
        }
        // An unresolvable scope is not an error: the root id is returned with a warning, so the
        // new item lands at the root rather than the requested parent.
        log.warning("[MetaOpsUtils] resolveFormParentId: parent not found: " + parentScope + ", using root");
        return formMeta.getRootAp() != null ? formMeta.getRootAp().getId() : formMeta.getId();
    }

    /**
     * 重新编号容器 items 中所有 {@link ControlAp} 的 index（0-based 连续）。
     *
     * <p>与 {@link #renumberEntityItems(List)} 的区别：
     * <ul>
     *   <li>renumberEntityItems：操作 EntityItem 类型元素；</li>
     *   <li>renumberContainerItems：操作 ControlAp 类型元素。</li>
     * </ul>
     *
     * @param containerItems 容器的 getItems() 返回的列表
     */
    public static void renumberContainerItems(List containerItems) {
        // Non-ControlAp elements are skipped and do not use up a number, giving 0-based indexes
        // among controls only.
        int idx = 0;
        for (Object item : containerItems) {
            if (item instanceof ControlAp) {
                ((ControlAp<?>) item).setIndex(idx++);
            }
        }
    }

    /**
     * 以指定下标将 item 插入到父容器中，并同步 formMeta.items 平坦列表中的位置。
     *
     * <ol>
     *   <li>将 item 插入父容器的 items 列表</li>
     *   <li>对父容器 items 全量重编 0-based index</li>
     *   <li>若 item 已在 formMeta.items 中，按父容器内的兄弟顺序调整其位置</li>
     * </ol>
     * 找不到父容器时不做任何操作。
     *
     * @param specifiedIndex 指定的插入下标（0-based）：
     *                       <ul>
     *                         <li>0 ~ 父容器 items 长度 - 1 → 插入指定下标位置</li>
     *                         <li>其他值 → 追加到父容器末尾</li>
     *                       </ul>
     */
    public static void insertIntoParentAtIndex(FormMetadata formMeta, String parentId,
                                                ControlAp<?> newItem, int specifiedIndex) {
        // 刷新索引
        formMeta.createIndex(true);

        // A parent that is not a ContainerAp or EntryAp in this form makes the whole call a no-op,
        // so newItem is inserted nowhere and the caller gets no signal.
        ContainerAp<?> parentContainer = findContainerByPanelId(formMeta, parentId);
        if (parentContainer == null) return;
        // This is the container's live list, so the changes below modify the container directly.
        List parentItems = parentContainer.getItems();
        // 若 newItem 已在父容器 items 中，先摘除再插入
        parentItems.remove(newItem);

        // The bounds test uses the size after removal: moving n in [n,a,b] to index 2 sees [a,b]
        // of size 2 and appends, giving [a,b,n]; inserting d into [a,b,c] at 1 gives [a,d,b,c]; -1
        // or any index past the end appends.
        if (specifiedIndex >= 0 && specifiedIndex < parentItems.size()) {
            parentItems.add(specifiedIndex, newItem);
        } else {
            parentItems.add(newItem);
        }
        // 重新编号，保证各控件 index 从 0 开始连续
        renumberContainerItems(parentItems);

        // 同步 formMeta.items 平坦列表（仅在 newItem 已在平坦列表中时调整位置）
        syncFlatListOrder(formMeta, parentItems, newItem);
    }

    /**
     * 将父容器重排后的相对顺序同步到 formMeta.items 平坦列表。
     * 策略：把 newItem 放到其前一个兄弟节点之后；位于开头时放到后一个兄弟节点之前；
     * 兄弟节点不在平坦列表中或无兄弟节点时直接 append。
     */
    @SuppressWarnings("unchecked")
    private static void syncFlatListOrder(FormMetadata formMeta, List parentItems,
                                           ControlAp<?> newItem) {
        // Works on the form's live flat list, which is a separate list from the parent's items and
        // must be reordered by hand.
        List<ControlAp<?>> flatItems = formMeta.getItems();
        // 先摘除；不存在时短路，不做插入
        if (!flatItems.remove(newItem)) return;
        // 在父容器 items 中找到 newItem 的前一个兄弟节点（如有）
        int itemIndexInParent = parentItems.indexOf(newItem);
        // Removing first means the sibling positions found next are measured without newItem; for
        // parent [a,n,b] and flat [root,a,x,b,n], n is removed, a is found at 1, and n goes to 2,
        // giving [root,a,n,x,b].
        if (itemIndexInParent > 0) {
            // The previous sibling is anchored on first because it keeps newItem directly after
            // the control it follows in the container.
            Object prevSibling = parentItems.get(itemIndexInParent - 1);
            int prevPos = flatItems.indexOf(prevSibling);
            if (prevPos >= 0) {
                flatItems.add(prevPos + 1, newItem);
                return;
            }
        } else if (itemIndexInParent == 0 && parentItems.size() > 1) {
            // 父容器开头：放到第一个兄弟节点之前
            Object nextSibling = parentItems.get(1);
            // If the sibling used as anchor is not in the flat list, no other sibling is tried and
            // the code falls through to the append below.
            int nextPos = flatItems.indexOf(nextSibling);
            if (nextPos >= 0) {
                flatItems.add(nextPos, newItem);
                return;
            }
        }
        // 兜底：直接 append
        flatItems.add(newItem);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ListMeta 操作
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 返回表单元数据的列表元数据（ListMeta），类型为 FormMetadata。
     *
     * <p>根控件为 {@link BillFormAp} 或 {@link BasedataFormAp} 时取其 getListMeta()；
     * 调用方可基于 {@link FormMetadata#getItems()} 操作列控件（{@link ListColumnAp}）。</p>
     *
     * @param formMeta 表单元数据
     * @return BillFormAp / BasedataFormAp 的 listMeta；formMeta 或根控件为 null、或根控件为其他类型时返回 null
     */
    public static FormMetadata getListMeta(FormMetadata formMeta) {
        // Null metadata or a missing root control returns null before any type checks.
        if (formMeta == null || formMeta.getRootAp() == null) return null;
        // BillFormAp is tested before BasedataFormAp; whichever matches first supplies
        // getListMeta, which itself may be null.
        if (formMeta.getRootAp() instanceof kd.bos.metadata.form.BillFormAp) {
            return ((kd.bos.metadata.form.BillFormAp) formMeta.getRootAp()).getListMeta();
        }
        if (formMeta.getRootAp() instanceof kd.bos.metadata.form.BasedataFormAp) {
            return ((kd.bos.metadata.form.BasedataFormAp) formMeta.getRootAp()).getListMeta();
        }
        // 根控件非已知类型，记录日志便于排查
        log.fine(String.format(ResManager.loadKDString("[MetaOpsUtils] getListMeta: rootAp 非 BillFormAp/BasedataFormAp，类型=%s",
                "MetaOpsUtils_1", "bos-designer-ai", new Object[0]),
                formMeta.getRootAp().getClass().getSimpleName()));
        // Any other root type, such as a plain dynamic form, has no list metadata here and the
        // caller receives null.
        return null;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 列表操作
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 查找列表元数据中的 ListGridViewAp 容器 id。
     */
    public static String findListGridViewId(FormMetadata listMeta) {
        // Null metadata returns null; otherwise the first ListGridViewAp in top-level item order
        // supplies the id.
        if (listMeta == null) return null;
        for (Object item : listMeta.getItems()) {
            if (item instanceof ListGridViewAp) return ((ListGridViewAp) item).getId();
        }
        return null;
    }

    /**
     * 计算列表元数据中 ListColumnAp 的总个数（按 instanceof 判定）。
     */
    public static int countListColumns(FormMetadata listMeta) {
        // Null metadata counts as zero columns; every ListColumnAp in the flat items is counted,
        // whichever container holds it.
        if (listMeta == null) return 0;
        int count = 0;
        for (Object item : listMeta.getItems()) {
            if (item instanceof ListColumnAp) count++;
        }
        return count;
    }

    /**
     * 查找列表元数据（FormMetadata）顶层 items 中首个 BillListAp 列表控件。
     *
     * @param listMeta 列表元数据
     * @return 首个 BillListAp 实例；不存在时返回 null
     */
    public static BillListAp findBillListAp(FormMetadata listMeta) {
        // Only the first BillListAp in item order is returned, and null metadata gives null.
        if (listMeta == null) return null;
        for (Object item : listMeta.getItems()) {
            if (item instanceof BillListAp) {
                return (BillListAp) item;
            }
        }
        return null;
    }

    /**
     * 为列表元数据下所有 ListColumnAp 重新分配顺序索引（0-based 连续）。
     */
    public static void reindexListColumns(FormMetadata listMeta) {
        // listMeta must not be null here, unlike its sibling helpers; every ListColumnAp is
        // numbered in flat-list order across all containers, so columns [c1, other, c2] get 0 and
        // 1.
        int index = 0;
        for (Object item : listMeta.getItems()) {
            if (item instanceof ListColumnAp) {
                ((ListColumnAp) item).setIndex(index++);
            }
        }
    }
}
