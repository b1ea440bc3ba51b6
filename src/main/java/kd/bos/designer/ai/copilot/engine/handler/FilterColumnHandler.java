/*
 * Adds, removes and edits filter columns in a form's list metadata, and checks whether a toolbar
 * item could be added, driven by MetaOp operations. The static canAdd methods pre-check and return
 * a ValidationResult, while the instance apply methods repeat the same lookups and throw before
 * touching listMeta's flat items list. Adding a column first resolves the filter view container
 * and rejects a duplicate fieldName under it. It then infers or downgrades the control type,
 * builds the control through ControlApFactory and sets properties by reflection through
 * setIfWritable and convertValue. Property descriptors sit in a static per-class cache shared by
 * all instances, so each control class is introspected once.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaTarget;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.DBServiceHelper;

public class FilterColumnHandler {

    private static final Logger log = Logger.getLogger(FilterColumnHandler.class.getName());

    /** i18n resource system type. */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    // ---------------- Filter view container key constants ----------------

    /** FilterGridViewAp key (common filter view). */
    public static final String KEY_FILTER_GRID_VIEW = "filtergridviewap";
    /** SchemeFilterViewAp key (scheme filter view). */
    public static final String KEY_SCHEME_FILTER_VIEW = "schemefilterviewap";
    /** FastSearchGridViewAp key (fast search grid view). */
    public static final String KEY_FAST_SEARCH_GRID_VIEW = "fastsearchgridviewap";

    // Toolbar item control type whitelist — only these may land on toolbar
    private static final Set<String> TOOLBAR_ITEM_WHITELIST = new HashSet<String>(Arrays.asList(
            "BarItemAp", "AdvConBarItemAp", "ButtonAp", "FloatButtonAp", "FloatMenuItemAp"));

    private final ObjectMapper objectMapper;

    // Property descriptor cache per class, keyed by lower-case property name
    private static final Map<Class<?>, Map<String, PropertyDescriptor>> PD_CACHE = new ConcurrentHashMap<>();

    public FilterColumnHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    // ==================== Hybrid validation (return ValidationResult instead of throwing) ====================

    /**
     * Pre-validate whether a filter column can be added.
     * Steps: listMeta available → filter view container found → control type resolved
     * → parent/child combination check.
     *
     * @param parentScope    target container key (may be null, derived from elementType)
     * @param elementType    target metadata element type
     * @param controlType    target control type (may be null, then inferred from parent container and field)
     * @param fieldName      target data entity field name (used only for control type inference)
     */
    public static ControlValidation.ValidationResult canAddFilterColumn(FormMetadata formMeta,
                                                                         EntityMetadata entityMeta,
                                                                         String parentScope,
                                                                         MetaTarget.ElementType elementType,
                                                                         String controlType,
                                                                         String fieldName) {
        // Filter columns live in the list metadata, not in the form itself; when getListMeta
        // yields null nothing further can be checked, so the result fails at once.
        FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
        if (listMeta == null) {
            return ControlValidation.ValidationResult.fail("listMeta not available: only BillFormAp / BasedataFormAp have list metadata");
        }

        // 1. Resolve filter view parent
        ContainerAp<?> parent = resolveFilterParentStatic(listMeta, parentScope, elementType);
        if (parent == null) {
            return ControlValidation.ValidationResult.fail("Filter view container not found: parentScope=" + parentScope);
        }
        // Container types are compared by simple class name throughout, so parentType drives both
        // control type inference and the parent/child combination check.
        String parentType = parent.getClass().getSimpleName();

        // 2. Control type whitelist (including parent-child combination)
        String resolvedType = (controlType != null && !controlType.isEmpty())
                ? controlType : inferControlType(parentType, fieldName, entityMeta);
        if (resolvedType == null) {
            return ControlValidation.ValidationResult.fail(
                    "Cannot infer controlType: parentType=" + parentType + ", fieldName=" + fieldName);
        }
        // This check does not downgrade unavailable control types or look for duplicate fieldNames
        // as applyAddFilterColumn does, so an ok result here does not mean the apply step will
        // succeed.
        return ControlValidation.validateFilterColumn(parentType, resolvedType);
    }

    /**
     * Pre-validate whether a toolbar item can be added.
     * Only toolbarKey + controlType need checking.
     */
    public static ControlValidation.ValidationResult canAddToolbarItem(FormMetadata formMeta,
                                                                        String toolbarKey,
                                                                        String controlType) {
        // A missing controlType defaults to BarItemAp, which is one of the whitelisted names.
        if (controlType == null || controlType.isEmpty()) {
            controlType = "BarItemAp";
        }
        // The checks run in a fixed order: factory support, then toolbar existence, then the
        // whitelist. An unsupported type is therefore reported before a missing toolbar.
        if (!ControlApFactory.isSupported(controlType)) {
            return ControlValidation.ValidationResult.fail("Unsupported controlType: " + controlType);
        }
        // A null toolbarKey is passed on to findToolbarId unchanged; only the failure message
        // renders it as (default).
        String toolbarId = MetaOpsUtils.findToolbarId(formMeta, toolbarKey);
        if (toolbarId == null) {
            return ControlValidation.ValidationResult.fail("Toolbar not found: toolbarKey=" + (toolbarKey == null ? "(default)" : toolbarKey));
        }
        // For example, FloatMenuItemAp passes here, while any other supported type outside the
        // five whitelisted names fails even when the toolbar exists.
        if (!TOOLBAR_ITEM_WHITELIST.contains(controlType)) {
            return ControlValidation.ValidationResult.fail(
                    "Only " + TOOLBAR_ITEM_WHITELIST + " can be added to toolbar, got: " + controlType);
        }
        return ControlValidation.ValidationResult.ok();
    }

    /**
     * elementType only supplies a default key: commonfiltercolumn maps to filtergridviewap and
     * schemefiltercolumn to schemefilterviewap. A non-empty parentScope replaces that default and
     * is matched against a container's key or id. Any other elementType with no parentScope
     * returns null at once.
     */
    private static ContainerAp<?> resolveFilterParentStatic(FormMetadata listMeta, String parentScope,
                                                              MetaTarget.ElementType elementType) {
        String defaultKey = null;
        if (elementType == MetaTarget.ElementType.commonfiltercolumn) {
            defaultKey = KEY_FILTER_GRID_VIEW;
        } else if (elementType == MetaTarget.ElementType.schemefiltercolumn) {
            defaultKey = KEY_SCHEME_FILTER_VIEW;
        }
        String needle = (parentScope != null && !parentScope.isEmpty()) ? parentScope : defaultKey;
        if (needle == null) return null;
        for (ControlAp<?> item : listMeta.getItems()) {
            if (!(item instanceof ContainerAp)) continue;
            ContainerAp<?> c = (ContainerAp<?>) item;
            String type = c.getClass().getSimpleName();
            if (!isFilterViewContainer(type)) continue;
            // First pass: exact key or id match, limited to the three filter view container
            // classes.
            if (needle.equals(c.getKey()) || needle.equals(c.getId())) return c;
        }
        // fallback: default key
        for (ControlAp<?> item : listMeta.getItems()) {
            if (!(item instanceof ContainerAp)) continue;
            ContainerAp<?> c = (ContainerAp<?>) item;
            String type = c.getClass().getSimpleName();
            if (defaultKey != null && isFilterViewContainer(type) && typeMatchesKey(type, defaultKey)) {
                return c;
            }
        }
        return null;
    }

    // ==================== Apply methods (throwing) ====================

    public void applyAddFilterColumn(FormMetadata formMeta, EntityMetadata entityMeta, MetaOp op) {
        // Mirrors canAddFilterColumn, but throws localized RuntimeExceptions instead of returning
        // results. Every throw comes before the items list is changed, so a failure leaves
        // listMeta untouched.
        FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
        if (listMeta == null) {
            throw new RuntimeException(ResManager.loadKDString(
                    "无法获取列表元数据（listMeta），当前表单可能不是单据或基础资料类型",
                    "FilterColumnHandler_0", BOS_DESIGNER_AI));
        }

        MetaTarget target = op.getTarget();
        @SuppressWarnings("unchecked")
        Map<String, Object> valueDef = (Map<String, Object>) op.getValue();
        // value must be a map of column properties; a non-map value already fails the cast above
        // with ClassCastException.
        if (valueDef == null) {
            throw new RuntimeException(ResManager.loadKDString(
                    "add filter column 缺少 value 定义",
                    "FilterColumnHandler_1", BOS_DESIGNER_AI));
        }

        // 1. 解析列 key / fieldName
        String columnKey = target.getValue();
        // fieldName binds the column to an entity field; when it is absent the column key doubles
        // as the field name.
        String fieldName = MetaOpsUtils.optStr(valueDef, "fieldName");
        if (fieldName == null) fieldName = columnKey;

        // 2. 解析 elementType —— 决定落在哪个容器 + 默认控件类型
        String parentScope = target.getParentScope();
        // elementType / parentScope 组合不匹配时只记录警告
        if (KEY_FAST_SEARCH_GRID_VIEW.equals(parentScope) &&
                target.getElementType() != MetaTarget.ElementType.commonfiltercolumn) {
            // A mismatch only logs a warning; the operation continues with the container named by
            // parentScope.
            log.warning("[FilterColumnHandler] parentScope=" + parentScope +
                    " mismatches elementType=" + target.getElementType() +
                    "; FastSearchGridView should use commonfiltercolumn");
        }
        if (KEY_SCHEME_FILTER_VIEW.equals(parentScope) &&
                target.getElementType() != MetaTarget.ElementType.schemefiltercolumn) {
            log.warning("[FilterColumnHandler] parentScope=" + KEY_SCHEME_FILTER_VIEW +
                    " mismatches elementType=" + target.getElementType() +
                    "; SchemeFilterView requires schemefiltercolumn");
        }

        // The explicit parentScope is tried first, then the elementType default, in the same
        // two-pass search as resolveFilterParentStatic.
        ContainerAp<?> parent = resolveFilterParent(listMeta, parentScope, target.getElementType());
        if (parent == null) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("未找到过滤视图容器，parentScope=%1$s",
                            "FilterColumnHandler_2", BOS_DESIGNER_AI), parentScope));
        }
        String parentType = parent.getClass().getSimpleName();

        // 1.5 去重检查：同一父容器下已存在相同 fieldName 时报错（提示已存在列的 key）
        ControlAp<?> duplicate = findDuplicateFilterColumn(listMeta, parent.getId(), fieldName);
        // Duplicates are judged only within the same parent id, so a fieldName may appear once in
        // each filter view. Existing columns whose fieldName cannot be read never count as
        // duplicates.
        if (duplicate != null) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString(
                            "过滤字段已存在：fieldName=%1$s, parent=%2$s, 已有列 key=%3$s",
                            "FilterColumnHandler_5", BOS_DESIGNER_AI),
                    fieldName, parentType, duplicate.getKey()));
        }

        // 3. 控件类型推断 —— controlType 优先；否则按父容器 + fieldName 推断
        String controlType = MetaOpsUtils.optStr(valueDef, "controlType");
        // Inference runs only when valueDef names no controlType; see inferControlType for the
        // mapping.
        if (controlType == null) {
            controlType = inferControlType(parentType, fieldName, entityMeta);
        }

        // 3.5 自动降级：controlType 在当前 classpath 不可用时，按父容器类型降级
        if (controlType != null && !ControlApFactory.isAvailable(controlType)) {
            // An unavailable class is replaced by the parent's generic column: FilterGridViewAp
            // gives CommonFilterColumnAp, SchemeFilterViewAp gives SchemeFilterColumnAp, anything
            // else gives FilterColumnAp. The replacement is not checked for availability again.
            String downgrade = downgradeControlType(parentType);
            log.warning("[FilterColumnHandler] controlType=" + controlType
                    + " unavailable (not found on classpath), downgrade to " + downgrade);
            controlType = downgrade;
        }

        // 4. 控件校验（控件类型 + 父子组合）
        ControlValidation.ValidationResult vr = ControlValidation.validateFilterColumn(parentType, controlType);
        // Validation runs after the downgrade, so the replacement type, not the requested one,
        // must pass the parent/child rule.
        if (!vr.isAllowed()) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("过滤字段校验失败: %1$s", "FilterColumnHandler_3", BOS_DESIGNER_AI),
                    vr.getReason()));
        }

        // 5. 创建 ControlAp 实例 + 基础字段
        ControlAp<?> ap = ControlApFactory.create(controlType);
        // Null here means the factory could not build the type even though validation passed.
        if (ap == null) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("过滤字段工厂创建失败: controlType=%1$s", "FilterColumnHandler_4", BOS_DESIGNER_AI),
                            controlType));
        }

        // Each new column gets a freshly generated id, while its key comes from target.value, so
        // key and id differ.
        String id = DBServiceHelper.genStringId();
        ap.setId(id);
        ap.setKey(columnKey);

        // The caption falls back from fieldCaption to name to columnKey. For example, valueDef
        // {name: Amount} with no fieldCaption gives the caption Amount.
        String caption = MetaOpsUtils.optStr(valueDef, "fieldCaption");
        if (caption == null) caption = MetaOpsUtils.optStr(valueDef, "name");
        if (caption == null) caption = columnKey;
        ap.setName(new LocaleString(caption));

        // parentId is the only link between the column and its container in the flat items list;
        // both the duplicate check and the index count read it.
        ap.setParentId(parent.getId());

        // 6. 按动态反射设置通用属性（fieldName/fieldCaption/baseEntityId）
        setIfWritable(ap, "fieldName", fieldName);
        // Column classes without these setters are skipped with a fine-level log, so one code path
        // serves every control type.
        setIfWritable(ap, "fieldCaption", new LocaleString(caption));

        // This is a substring match, so only type names containing BaseData, such as
        // CommonBaseDataFilterColumnAp, get a base entity id.
        if (controlType != null && controlType.contains("BaseData")) {
            // 仅 BaseData 系列控件才需要 baseEntityId；其他类型跳过
            String baseEntityId = resolveBaseEntityId(entityMeta, fieldName, valueDef);
            // Neither the explicit value nor the field lookup may yield an id; in that case the
            // property stays unset.
            if (baseEntityId != null) setIfWritable(ap, "baseEntityId", baseEntityId);
        }

        // 7. 默认 index = 已存在同父容器的 filter 列总数
        int index = countFilterColumnsUnder(listMeta, parent.getId());
        // The index is the count of existing filter columns with the same parentId, so with two
        // already present the new column gets 2. It does not depend on where afterField places the
        // column.
        setIfWritable(ap, "index", index);

        // 8. valueDef 中的其余属性覆盖默认值（visible/readOnly/required 等）
        for (Map.Entry<String, Object> e : valueDef.entrySet()) {
            // This loop runs last, so any other valueDef entry naming a writable property
            // overrides the values set above, including index. The five skipped keys were already
            // consumed.
            String k = e.getKey();
            if ("fieldName".equals(k) || "fieldCaption".equals(k) || "name".equals(k)
                    || "controlType".equals(k) || "baseEntityId".equals(k)) continue;
            setIfWritable(ap, k, e.getValue());
        }

        // 9. 加入 items 列表 —— 支持 afterField 指定位置
        java.util.List<ControlAp<?>> items = listMeta.getItems();
        // 从 op.extra 读取 afterField
        String afterField = null;
        // afterField is read from op.extra and converted with String.valueOf, so non-string values
        // are accepted as keys.
        java.util.Map<String, Object> extra = op.getExtra();
        if (extra != null) {
            Object af = extra.get("afterField");
            if (af != null) afterField = String.valueOf(af);
        }

        int insertIdx = -1;
        if (afterField != null && !afterField.isEmpty()) {
            // The anchor is looked up by key among all filter columns in listMeta, not only those
            // under the same parent.
            ControlAp<?> anchor = findFilterColumnByKey(listMeta, afterField);
            if (anchor != null) {
                // Inserts directly after the anchor in the flat items list; for example, an anchor
                // at position 4 gives insertIdx 5. When no anchor is found, insertIdx stays -1 and
                // the column is appended.
                insertIdx = items.indexOf(anchor) + 1;
            } else {
                log.warning("[FilterColumnHandler] afterField=" + afterField + " 未找到，退化为追加末尾");
            }
        }
        // indexOf plus one is at most the list size, so this branch is taken whenever an anchor
        // was found.
        if (insertIdx >= 0 && insertIdx <= items.size()) {
            items.add(insertIdx, ap);
        } else {
            items.add(ap);
        }

        log.info("[FilterColumnHandler] applyAddFilterColumn 成功: key=" + columnKey +
                ", type=" + controlType + ", parent=" + parentType + "(" + parent.getKey() + ")" +
                ", fieldName=" + fieldName + ", index=" + index +
                (afterField != null ? ", afterField=" + afterField : ""));
    }

    /**
     * Removes the first filter column whose key equals target.value, scanning every parent. A
     * missing listMeta, an empty key or no match is logged and ignored rather than thrown.
     */
    public void applyRemoveFilterColumn(MetaOp op, FormMetadata formMeta) {
        FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
        if (listMeta == null) {
            log.warning("[FilterColumnHandler] applyRemoveFilterColumn: listMeta 为 null，跳过");
            return;
        }
        String columnKey = op.getTarget().getValue();
        if (columnKey == null || columnKey.isEmpty()) {
            log.warning("[FilterColumnHandler] applyRemoveFilterColumn: target.value 为空，跳过");
            return;
        }
        // Iterator.remove lets the list change during the scan; the method returns after the first
        // match, so only one column is removed.
        java.util.Iterator<?> it = listMeta.getItems().iterator();
        while (it.hasNext()) {
            Object item = it.next();
            // Controls that share the key but are not filter columns are left alone.
            if (isFilterColumn(item)) {
                ControlAp<?> ap = (ControlAp<?>) item;
                if (columnKey.equals(ap.getKey())) {
                    it.remove();
                    log.info("[FilterColumnHandler] applyRemoveFilterColumn 成功: key=" + columnKey + ", type=" + item.getClass().getSimpleName());
                    return;
                }
            }
        }
        log.warning("[FilterColumnHandler] applyRemoveFilterColumn: 未找到过滤字段 key=" + columnKey);
    }

    /**
     * Sets one property on the filter column found by key. path is taken as a single property
     * name, matched case-insensitively, with no nested traversal. Every failure is logged, and the
     * method returns normally.
     */
    public void applyFilterColumnPropertyChange(FormMetadata formMeta, String columnKey,
                                                 String path, Object newValue) {
        if (path == null) {
            log.warning("[FilterColumnHandler] applyFilterColumnPropertyChange: path 为 null，跳过");
            return;
        }
        FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
        if (listMeta == null) {
            log.warning("[FilterColumnHandler] applyFilterColumnPropertyChange: listMeta 为 null，跳过");
            return;
        }
        ControlAp<?> column = findFilterColumnByKey(listMeta, columnKey);
        if (column == null) {
            log.warning("[FilterColumnHandler] applyFilterColumnPropertyChange: 未找到 key=" + columnKey);
            return;
        }
        setIfWritable(column, path, newValue);
        log.info("[FilterColumnHandler] applyFilterColumnPropertyChange: key=" + columnKey +
                ", path=" + path + ", value=" + newValue);
    }

    // ==================== Internal helpers ====================

    private ContainerAp<?> resolveFilterParent(FormMetadata listMeta, String parentScope,
                                                MetaTarget.ElementType elementType) {
        // Same two-pass lookup as resolveFilterParentStatic, used by the throwing apply path.
        String defaultKey = null;
        if (elementType == MetaTarget.ElementType.commonfiltercolumn) {
            defaultKey = KEY_FILTER_GRID_VIEW;
        } else if (elementType == MetaTarget.ElementType.schemefiltercolumn) {
            defaultKey = KEY_SCHEME_FILTER_VIEW;
        }
        String needle = (parentScope != null && !parentScope.isEmpty()) ? parentScope : defaultKey;
        if (needle == null) return null;
        for (ControlAp<?> item : listMeta.getItems()) {
            if (!(item instanceof ContainerAp)) continue;
            ContainerAp<?> c = (ContainerAp<?>) item;
            String type = c.getClass().getSimpleName();
            if (!isFilterViewContainer(type)) continue;
            if (needle.equals(c.getKey()) || needle.equals(c.getId())) return c;
        }
        // fallback: default key
        for (ControlAp<?> item : listMeta.getItems()) {
            if (!(item instanceof ContainerAp)) continue;
            ContainerAp<?> c = (ContainerAp<?>) item;
            String type = c.getClass().getSimpleName();
            if (defaultKey != null && isFilterViewContainer(type) && typeMatchesKey(type, defaultKey)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Filter view containers are recognized by exact simple class name, so a class with any other
     * name is not treated as one.
     */
    private static boolean isFilterViewContainer(String simpleName) {
        return "FilterGridViewAp".equals(simpleName)
                || "SchemeFilterViewAp".equals(simpleName)
                || "FastSearchGridViewAp".equals(simpleName);
    }

    /**
     * Links each key constant to its container class for the fallback search; an unknown key
     * matches no container.
     */
    private static boolean typeMatchesKey(String simpleName, String defaultKey) {
        if (KEY_FILTER_GRID_VIEW.equals(defaultKey))           return "FilterGridViewAp".equals(simpleName);
        if (KEY_SCHEME_FILTER_VIEW.equals(defaultKey))         return "SchemeFilterViewAp".equals(simpleName);
        if (KEY_FAST_SEARCH_GRID_VIEW.equals(defaultKey))      return "FastSearchGridViewAp".equals(simpleName);
        return false;
    }

    /**
     * 未指定 controlType 时根据父容器 + fieldName 对应的实体字段类型推断控件类型。
     */
    private static String inferControlType(String parentType, String fieldName, EntityMetadata entityMeta) {
        // Without entityMeta or fieldName, the field type stays null and only the parent decides
        // the result.
        String fieldTypeSimple = (entityMeta != null && fieldName != null)
                ? findFieldTypeSimpleName(entityMeta, fieldName) : null;
        boolean isCommon = "FilterGridViewAp".equals(parentType);
        boolean isScheme = "SchemeFilterViewAp".equals(parentType);
        boolean isFastSearch = "FastSearchGridViewAp".equals(parentType);
        if (isFastSearch) {
            // FastSearch 固定使用 FilterColumnAp
            return "FilterColumnAp";
        }
        // With no matching field: the common view gives CommonFilterColumnAp, the scheme view
        // gives SchemeFilterColumnAp, and any other parent gives null.
        if (fieldTypeSimple == null) {
            // 无实体字段时按父容器给默认值
            return isCommon ? "CommonFilterColumnAp" : (isScheme ? "SchemeFilterColumnAp" : null);
        }
        // 根据字段类型选对应的过滤列控件
        if (fieldTypeSimple.contains("Date")) {
            // Rules run top to bottom, and Date and Basedata are substring matches, so a field
            // class whose name contains Date wins over every later rule. Any parent other than the
            // common view gets the scheme variant. For example, SchemeFilterViewAp with such a
            // field yields SchemeDateFilterColumnAp.
            return isCommon ? "CommonDateFilterColumnAp" : "SchemeDateFilterColumnAp";
        }
        if (fieldTypeSimple.contains("Basedata")) {
            return isCommon ? "CommonBaseDataFilterColumnAp" : "SchemeBaseDataFilterColumnAp";
        }
        if ("MulComboField".equals(fieldTypeSimple)) {
            // MulComboField maps to a check box group column in the common view, but to the same
            // combo column as ComboField in the scheme view.
            return isCommon ? "CommonCheckBoxGroupFilterColumnAp" : "SchemeComboFilterColumnAp";
        }
        if ("ComboField".equals(fieldTypeSimple)) {
            return isCommon ? "CommonComboFilterColumnAp" : "SchemeComboFilterColumnAp";
        }
        if ("CheckBoxField".equals(fieldTypeSimple) || "BooleanField".equals(fieldTypeSimple)) {
            // Check box and boolean fields have a dedicated common column; the scheme view uses
            // its generic column for them.
            return isCommon ? "CommonCheckBoxFilterColumnAp" : "SchemeFilterColumnAp";
        }
        // 兜底：CommonFilterColumnAp / SchemeFilterColumnAp
        return isCommon ? "CommonFilterColumnAp" : "SchemeFilterColumnAp";
    }

    /**
     * 降级映射：controlType 对应类在当前 classpath 不可用时，按父容器类型选择通用过滤列控件。
     *
     * @param parentType 目标父容器 simpleName（FilterGridViewAp / SchemeFilterViewAp / FastSearchGridViewAp）
     */
    private static String downgradeControlType(String parentType) {
        if ("FilterGridViewAp".equals(parentType)) {
            return "CommonFilterColumnAp";
        }
        if ("SchemeFilterViewAp".equals(parentType)) {
            return "SchemeFilterColumnAp";
        }
        // FastSearch / 未知容器统一降级到 FilterColumnAp
        return "FilterColumnAp";
    }

    /**
     * 按 fieldName 读取实体字段类型的简单类名，用于 inferControlType 决策。
     */
    private static String findFieldTypeSimpleName(EntityMetadata entityMeta, String fieldName) {
        // Linear scan of the entity items: the first Field whose key equals fieldName decides, and
        // non-Field items are ignored.
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Field) {
                Field<?> f = (Field<?>) item;
                if (fieldName.equals(f.getKey())) {
                    return f.getClass().getSimpleName();
                }
            }
        }
        return null;
    }

    /**
     * 去重检查：同一父容器下是否存在相同 fieldName 的已有过滤列？
     * 返回已有的 ControlAp（供 apply 报错时提示），null 表示无冲突。
     */
    private static ControlAp<?> findDuplicateFilterColumn(FormMetadata listMeta, String parentId, String fieldName) {
        // Any null argument means no duplicate can be detected, so null is returned.
        if (listMeta == null || parentId == null || fieldName == null) return null;
        for (ControlAp<?> item : listMeta.getItems()) {
            if (!isFilterColumn(item)) continue;
            ControlAp<?> ap = item;
            if (!parentId.equals(ap.getParentId())) continue;
            // 反射读 fieldName 属性
            String existingFieldName = readFieldNameReflective(ap, PD_CACHE);
            if (fieldName.equals(existingFieldName)) return ap;
        }
        return null;
    }

    /**
     * Looks up the lower-cased fieldname descriptor, so any casing of the getter name matches. Any
     * reflection error is swallowed and yields null, which the caller treats as no match.
     */
    private static String readFieldNameReflective(Object ap, Map<Class<?>, Map<String, PropertyDescriptor>> cache) {
        try {
            Map<String, PropertyDescriptor> pdMap = cache.computeIfAbsent(ap.getClass(), FilterColumnHandler::buildPdMap);
            PropertyDescriptor pd = pdMap.get("fieldname");
            if (pd == null || pd.getReadMethod() == null) return null;
            Object v = pd.getReadMethod().invoke(ap);
            return v == null ? null : String.valueOf(v);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Introspects up to but excluding Object, so getClass never appears as a property. Names are
     * lower-cased, which makes later lookups case-insensitive; if two properties differ only in
     * case, the last one seen wins. An introspection failure leaves the map empty, and that empty
     * map stays cached for the class.
     */
    private static Map<String, PropertyDescriptor> buildPdMap(Class<?> cls) {
        Map<String, PropertyDescriptor> m = new HashMap<>();
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors()) {
                m.put(pd.getName().toLowerCase(), pd);
            }
        } catch (Exception ignore) {}
        return m;
    }

    /**
     * A filter column is recognized by simple class name: membership in one of the
     * ControlValidation type sets, or failing that, any name ending in FilterColumnAp.
     */
    private static boolean isFilterColumn(Object item) {
        if (!(item instanceof ControlAp)) return false;
        String name = item.getClass().getSimpleName();
        if (ControlValidation.commonFilterColumnTypes().contains(name)) return true;
        if (ControlValidation.schemeFilterColumnTypes().contains(name)) return true;
        if (ControlValidation.fastSearchFieldTypes().contains(name)) return true;
        return name.endsWith("FilterColumnAp");
    }

    private static ControlAp<?> findFilterColumnByKey(FormMetadata listMeta, String key) {
        if (listMeta == null || key == null) return null;
        for (ControlAp<?> item : listMeta.getItems()) {
            if (isFilterColumn(item) && key.equals(item.getKey())) return item;
        }
        return null;
    }

    /**
     * Counts every filter column under the parent, whatever its control type.
     */
    private static int countFilterColumnsUnder(FormMetadata listMeta, String parentId) {
        if (listMeta == null || parentId == null) return 0;
        int n = 0;
        for (ControlAp<?> item : listMeta.getItems()) {
            if (isFilterColumn(item) && parentId.equals(item.getParentId())) n++;
        }
        return n;
    }

    /**
     * An explicit baseEntityId in valueDef wins over the field lookup. Otherwise the matching
     * entity field's getBaseEntityId is called by reflection. A field class without that method
     * yields null quietly, while other reflection errors are logged.
     */
    private static String resolveBaseEntityId(EntityMetadata entityMeta, String fieldName, Map<String, Object> valueDef) {
        String explicit = MetaOpsUtils.optStr(valueDef, "baseEntityId");
        if (explicit != null) return explicit;
        if (entityMeta == null || fieldName == null) return null;
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Field && fieldName.equals(((Field<?>) item).getKey())) {
                try {
                    Method m = item.getClass().getMethod("getBaseEntityId");
                    Object v = m.invoke(item);
                    return v == null ? null : String.valueOf(v);
                } catch (NoSuchMethodException ignore) {
                    return null;
                } catch (Exception e) {
                    log.warning("[FilterColumnHandler] 反射 getBaseEntityId 失败: " + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 安全属性设置：先查属性描述符，再尝试调 setter，异常不传播（只记日志）。
     */
    private void setIfWritable(Object element, String propertyName, Object newValue) {
        try {
            // Shares PD_CACHE with the duplicate check. computeIfAbsent on the concurrent map
            // builds each class's descriptor map once, even under concurrent calls.
            Map<String, PropertyDescriptor> pdMap = PD_CACHE.computeIfAbsent(
                    element.getClass(), FilterColumnHandler::buildPdMap);
            PropertyDescriptor pd = pdMap.get(propertyName.toLowerCase());
            if (pd == null || pd.getWriteMethod() == null) {
                log.fine("[FilterColumnHandler] setIfWritable: " + String.format(ResManager.loadKDString("属性不存在或不可写，property=%1$s，class=%2$s", "FilterColumnHandler_10", "bos-designer-ai"), propertyName, element.getClass().getSimpleName()));
                return;
            }
            java.lang.reflect.Method setter = pd.getWriteMethod();
            // A bean property's write method takes exactly one argument, so index 0 gives the type
            // to convert to.
            Class<?> paramType = setter.getParameterTypes()[0];
            Object converted = convertValue(newValue, paramType);
            // A conversion or invoke that throws, such as Integer.parseInt on abc, is caught below
            // and only logged, leaving the property unchanged.
            setter.invoke(element, converted);
        } catch (Exception e) {
            log.warning("[FilterColumnHandler] setIfWritable 失败: property=" + propertyName +
                    ", value=" + newValue + ", error=" + e.getMessage());
        }
    }

    /**
     * Coerces a loosely typed value to a setter's parameter type. Values already of the target
     * type pass through unchanged. Null stays null, which a primitive setter rejects at invoke
     * time; setIfWritable then logs the error.
     */
    private static Object convertValue(Object value, Class<?> targetType) {
        if (value == null) return null;
        if (targetType.isInstance(value)) return value;
        if (targetType == String.class) return String.valueOf(value);
        if (targetType == LocaleString.class) {
            return (value instanceof String) ? new LocaleString((String) value) : new LocaleString(String.valueOf(value));
        }
        if (targetType == boolean.class || targetType == Boolean.class) {
            if (value instanceof Boolean) return value;
            if (value instanceof String) return Boolean.parseBoolean((String) value);
            // Numbers convert through their int value, so 0 gives false and 2 gives true. Strings
            // use Boolean.parseBoolean, so only true in any case gives true. Any other object
            // gives false.
            if (value instanceof Number) return ((Number) value).intValue() != 0;
            return false;
        }
        if (targetType == int.class || targetType == Integer.class) {
            // Fractional numbers are truncated toward zero, so 2.9 becomes 2.
            if (value instanceof Number) return ((Number) value).intValue();
            if (value instanceof String) return Integer.parseInt((String) value);
        }
        if (targetType == long.class || targetType == Long.class) {
            if (value instanceof Number) return ((Number) value).longValue();
            if (value instanceof String) return Long.parseLong((String) value);
        }
        if (targetType == double.class || targetType == Double.class) {
            if (value instanceof Number) return ((Number) value).doubleValue();
            if (value instanceof String) return Double.parseDouble((String) value);
        }
        if (targetType == java.math.BigDecimal.class) {
            // Going through toString keeps the number's printed digits, so a double 0.1 becomes
            // 0.1 rather than its binary expansion.
            if (value instanceof Number) return new java.math.BigDecimal(value.toString());
            if (value instanceof String) return new java.math.BigDecimal((String) value);
        }
        // Maps and lists pass through only to setters declared with exactly Map or List, and no
        // element conversion is done.
        if (targetType == java.util.Map.class && value instanceof java.util.Map) return value;
        if (targetType == java.util.List.class && value instanceof java.util.List) return value;
        // Every other combination ends as the value's string form, which the setter call may
        // reject; setIfWritable then logs the failure.
        return String.valueOf(value);
    }
}
