/*
 * Decides whether a control type may be inserted under a parent in a form's metadata, returning an
 * allowed flag or a readable reason. validate first checks that ControlApFactory supports the
 * type, then resolves the parent, either by key or as the first ControlAp in the form's items. It
 * then runs a metadata check built from the form's DomainModelType and ElementType entries, and
 * after that a fixed chain of rules keyed on the parent's simple class name. A rejection from the
 * metadata check ends validation at once, but passing it does not override the fixed rules.
 * validateFilterColumn applies only the filter-view rules, given type names alone.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 控件校验：在插入前检查 parentKey + controlType 的合法性。
 *
 * <p>在硬编码规则之上，优先使用 {@link kd.bos.metadata.domainmodel.define.DomainModelTypeFactory}
 * 动态解析父控件的 ElementType 元数据（Accept 白名单 / NotAccept 黑名单 / isContainer / Category.BaseType），
 * 把双层校验统一到"单一数据源 + 硬编码兜底"模式；解析失败时静默回退硬编码。</p>
 */
public class ControlValidation {

    /**
     * Warnings mark the two fallback paths (no root control, metadata check threw); a successful
     * validate logs only at fine level.
     */
    private static final Logger LOG = Logger.getLogger("ControlValidation");

    /** 不直接接受控件的结构性根容器类型（moblist） */
    private static final Set<String> STRUCTURAL_ROOT_TYPES = Collections.singleton("MobileListFormAp");

    /** 分录可接受的子控件类型集合 */
    private static final Set<String> ENTRY_ACCEPTED_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "EntryFieldAp", "EntryFieldGroupAp", "OperationColumnAp", "EntryFieldContainerAp")));

    /** 普通过滤view允许的过滤列 */
    private static final Set<String> COMMON_FILTER_COLUMN_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "CommonFilterColumnAp", "CommonBaseDataFilterColumnAp", "CommonDateFilterColumnAp",
            "CommonCheckBoxFilterColumnAp", "CommonCheckBoxGroupFilterColumnAp", "CommonComboFilterColumnAp")));

    /** 方案过滤view允许的过滤列 */
    private static final Set<String> SCHEME_FILTER_COLUMN_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "SchemeFilterColumnAp", "SchemeBaseDataFilterColumnAp",
            "SchemeDateFilterColumnAp", "SchemeComboFilterColumnAp", "FlexSchemeFilterColumnAp")));

    /** 快速搜索view允许的搜索字段 */
    private static final Set<String> FAST_SEARCH_FIELD_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "FilterColumnAp", "CustomFastFilterColumnAp")));

    /** 对子控件类型有限制的父容器类型 */
    private static final Set<String> RESTRICTED_PARENT_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "EntryAp", "EmbedSubEntryAp", "AdvConToolbarAp", "ToolbarAp", "DataGridAp",
            "FilterGridViewAp", "SchemeFilterViewAp", "FastSearchGridViewAp")));

    /** 校验结果 */
    public static class ValidationResult {
        /**
         * True only for results built by ok(); reason stays null in that case.
         */
        private final boolean allowed;
        private final String reason;

        /**
         * Private, so every result comes from ok() or fail().
         */
        private ValidationResult(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        public static ValidationResult ok() {
            return new ValidationResult(true, null);
        }

        public static ValidationResult fail(String reason) {
            return new ValidationResult(false, reason);
        }

        public boolean isAllowed() { return allowed; }
        public String getReason() { return reason; }
    }

    /**
     * 校验 parentKey 下能否插入 controlType
     */
    public static ValidationResult validate(FormMetadata formMeta, String parentKey, String controlType) {
        // Runs before any form lookup, so an unsupported type is rejected even when formMeta is
        // null or the parent is missing.
        if (!ControlApFactory.isSupported(controlType)) {
            return ValidationResult.fail("Unsupported controlType: " + controlType
                    + ". Supported types: " + ControlApFactory.getSupportedTypes());
        }
        // 定位 parent：有 parentKey 在表单树中按 key 查；没有则取表单 items 中的第一个 ControlAp 作为根容器
        ControlAp<?> parentAp;
        // Set only when the parent was taken as the root; the structural-root rule below depends
        // on it, so naming a MobileListFormAp by explicit key skips that rule.
        boolean parentIsRoot = false;
        // A null key and an empty key both take the root path.
        if (parentKey != null && !parentKey.isEmpty()) {
            parentAp = findControlByKey(formMeta, parentKey);
            if (parentAp == null) {
                return ValidationResult.fail("Parent container not found: parentKey=" + parentKey);
            }
        } else {
            parentAp = findRootControlAp(formMeta);
            if (parentAp == null) {
                // 无 root 容器时不做父容器校验，仅校验 controlType 本身已在上面通过
                LOG.warning("[ControlValidation] no root ControlAp found, fallback to allow (controlType=" + controlType + ")");
                // With no root control found, both the metadata check and every fixed rule are
                // skipped; only the supported-type check has applied.
                return ValidationResult.ok();
            }
            parentIsRoot = true;
        }

        // All rule sets compare against this simple class name, so matching is by exact name, not
        // by inheritance: a subclass of EntryAp carries its own name and misses rule 1.
        String parentType = parentAp.getClass().getSimpleName();

        // 结构性根容器不直接接受控件，需添加到内部子视图中
        if (parentIsRoot && STRUCTURAL_ROOT_TYPES.contains(parentType)) {
            return ValidationResult.fail("Parent root '" + parentType + "' is a structural root and does not accept widgets directly. "
                    + "For moblist, add widgets to inner sub-views (e.g. CardFlexPanelAp / CardRowPanelAp / MToolbarAp). "
                    + "Use listMobileElements to locate a valid parent key.");
        }

        // 优先基于 ElementType 元数据做动态校验（Accept 白名单 / NotAccept 黑名单 / isContainer）
        // 动态判定失败即直接拒绝；动态判定放行 → 继续走硬编码规则兜底。
        ValidationResult dynamic = checkByElementType(formMeta, parentType, controlType);
        // A metadata rejection is final, while a metadata pass still has to survive the fixed
        // rules. For example, a toolbar whose Accept list names the child is still refused by rule
        // 2.
        if (!dynamic.isAllowed()) {
            return dynamic;
        }

        // 规则1：EntryAp/EmbedSubEntryAp下只能添加EntryFieldAp/Group/OperationColumn/EntryFieldContainerAp
        if (("EntryAp".equals(parentType) || "EmbedSubEntryAp".equals(parentType))
                && !ENTRY_ACCEPTED_TYPES.contains(controlType)) {
            return ValidationResult.fail("Parent '" + parentKey + "' is " + parentType
                    + " which only accepts: " + ENTRY_ACCEPTED_TYPES
                    + ". Cannot add widget type: " + controlType);
        }

        // 规则2：工具栏只接受按钮，DataGridAp 只接受列
        if ("AdvConToolbarAp".equals(parentType) || "ToolbarAp".equals(parentType)) {
            // Rejects every controlType without testing it, so validate never allows any insert
            // under a toolbar or a DataGridAp.
            return ValidationResult.fail("Parent '" + parentKey + "' is " + parentType
                    + " which only accepts toolbar buttons. Cannot add widget type: " + controlType);
        }
        if ("DataGridAp".equals(parentType)) {
            return ValidationResult.fail("Parent '" + parentKey + "' is DataGridAp which only accepts DataGridColumn series. "
                    + "Cannot add widget type: " + controlType);
        }
        // 规则3：普通过滤view只允许放普通过滤字段
        if ("FilterGridViewAp".equals(parentType)) {
            if (!COMMON_FILTER_COLUMN_TYPES.contains(controlType)) {
                return ValidationResult.fail("Parent '" + parentKey + "' is FilterGridViewAp which only accepts common filter columns: "
                        + COMMON_FILTER_COLUMN_TYPES + ". Cannot add type: " + controlType);
            }
            // Returns at once, so a filter view is not also subjected to the ContainerAp check in
            // rule 8.
            return ValidationResult.ok();
        }
        // 规则4：方案过滤view只允许放方案过滤字段
        if ("SchemeFilterViewAp".equals(parentType)) {
            if (!SCHEME_FILTER_COLUMN_TYPES.contains(controlType)) {
                return ValidationResult.fail("Parent '" + parentKey + "' is SchemeFilterViewAp which only accepts scheme filter columns: "
                        + SCHEME_FILTER_COLUMN_TYPES + ". Cannot add type: " + controlType);
            }
            return ValidationResult.ok();
        }
        // 规则5：快速搜索view只允许放搜索字段
        if ("FastSearchGridViewAp".equals(parentType)) {
            if (!FAST_SEARCH_FIELD_TYPES.contains(controlType)) {
                return ValidationResult.fail("Parent '" + parentKey + "' is FastSearchGridViewAp which only accepts: "
                        + FAST_SEARCH_FIELD_TYPES + ". Cannot add type: " + controlType);
            }
            return ValidationResult.ok();
        }
        // 规则6：普通过滤字段不能放到非过滤view
        if (COMMON_FILTER_COLUMN_TYPES.contains(controlType) && !"FilterGridViewAp".equals(parentType)) {
            return ValidationResult.fail("Common filter column '" + controlType
                    + "' can only be placed under FilterGridViewAp, not " + parentType);
        }
        // 规则7：方案过滤字段不能放到非方案过滤view
        if (SCHEME_FILTER_COLUMN_TYPES.contains(controlType) && !"SchemeFilterViewAp".equals(parentType)) {
            return ValidationResult.fail("Scheme filter column '" + controlType
                    + "' can only be placed under SchemeFilterViewAp, not " + parentType);
        }
        // 规则8：parent 必须是 ContainerAp 实例
        if (!(parentAp instanceof ContainerAp)) {
            return ValidationResult.fail("Parent '" + parentKey + "' (type=" + parentType
                    + ") is not a container. Widgets can only be added to container controls.");
        }

        LOG.fine("[ControlValidation] validate OK: controlType=" + controlType + ", parentKey=" + parentKey + ", parentType=" + parentType);
        return ValidationResult.ok();
    }

    /**
     * A null form yields null, which validate reports as "Parent container not found".
     */
    private static ControlAp<?> findControlByKey(FormMetadata formMeta, String key) {
        if (formMeta == null) {
            return null;
        }
        // Invoked with true on every lookup, before getItemByKey resolves the key.
        formMeta.createIndex(true);
        return formMeta.getItemByKey(key);
    }

    /** 取表单 items 中的第一个 ControlAp 作为根容器（用于无 parentKey 场景的父容器校验） */
    private static ControlAp<?> findRootControlAp(FormMetadata formMeta) {
        // Returning null here makes validate allow the insert.
        if (formMeta == null || formMeta.getItems() == null) {
            return null;
        }
        // Items are scanned in list order, and entries that are not ControlAp instances are
        // skipped; the first ControlAp is the root.
        for (Object item : formMeta.getItems()) {
            if (item instanceof ControlAp) {
                return (ControlAp<?>) item;
            }
        }
        return null;
    }

    /**
     * 基于 ElementType 元数据的动态白名单/黑名单/容器检查。
     *
     * <p>策略：</p>
     * <ol>
     *   <li>取 DomainModelType，解析失败或 modelType 为空 → 视为未命中，返回 ok() 由硬编码接管。</li>
     *   <li>取 parentType 对应的 ElementType，未找到 → 返回 ok() 兜底。</li>
     *   <li>parent 不是容器 → 拒绝。</li>
     *   <li>parent.NotAccept.ids 命中 → 拒绝。</li>
     *   <li>parent.Accept.ids/baseTypes 非空 → childType 必须命中，否则拒绝。</li>
     *   <li>child ElementType.AcceptParent.ids/baseTypes 非空 → parentType 必须命中，否则拒绝。</li>
     *   <li>其余情况放行。</li>
     * </ol>
     *
     * @param formMeta   当前窗体元数据
     * @param parentType 父控件类型（简名，如 "EntryAp"）
     * @param childType  待插入的子控件类型
     * @return ok() 表示动态层未阻断；fail 表示阻断并给出 reason
     */
    private static ValidationResult checkByElementType(FormMetadata formMeta, String parentType, String childType) {
        // Every outcome other than an explicit fail() is ok(), so a form with missing or partial
        // metadata falls through to the fixed rules.
        try {
            String modelType = (formMeta == null) ? null : formMeta.getModelType();
            // Without a model type there is no DomainModelType to consult.
            if (modelType == null || modelType.isEmpty()) {
                return ValidationResult.ok();
            }
            DomainModelType dmt = DomainModelTypeFactory.getDomainModelType(modelType, false);
            if (dmt == null) {
                return ValidationResult.ok();
            }
            // The parent's simple class name is used as the ElementType id.
            ElementType parentET = dmt.getElementType(parentType);
            if (parentET == null) {
                // 元数据里找不到 parent 对应 ElementType，无法做动态校验，交给硬编码规则处理
                return ValidationResult.ok();
            }
            // 1. parent 未声明为容器 → 拒绝（兜底查 categories 的 baseType）
            if (!isContainerType(dmt, parentType)) {
                return ValidationResult.fail("Parent '" + parentType
                        + "' is not a container per ElementType metadata (isContainer=false, Category.BaseType!='Container'). "
                        + "Cannot add widget type: " + childType);
            }
            // 2. parent.NotAccept.ids 命中 → 拒绝
            Map<String, Object> notAccept = parentET.getNotAccept();
            // asStringList returns an empty list for a missing map or key, so the contains test is
            // simply false then.
            List<String> notIds = asStringList(notAccept == null ? null : notAccept.get("ids"));
            if (notIds.contains(childType)) {
                return ValidationResult.fail("Parent '" + parentType + "' explicitly rejects child type: " + childType
                        + " (ElementType.NotAccept.ids)");
            }
            // 3. parent.Accept.ids/baseTypes 非空 → childType 必须命中
            Map<String, Object> accept = parentET.getAccept();
            if (accept != null) {
                List<String> ids = asStringList(accept.get("ids"));
                List<String> baseTypes = mergeBaseTypes(accept);
                // An Accept map whose ids and base types are both empty counts as no whitelist.
                // Example: ids=["EntryFieldAp"] with no base types, child "ButtonAp" → hasRule is
                // true, ok is false, fail.
                boolean hasRule = !ids.isEmpty() || !baseTypes.isEmpty();
                if (hasRule) {
                    // Base-type entries are compared directly to the child type string; the
                    // child's own category is not looked up.
                    boolean ok = ids.contains(childType) || baseTypes.contains(childType);
                    if (!ok) {
                        return ValidationResult.fail("Parent '" + parentType + "' Accept whitelist does not include child type: "
                                + childType + ". Allowed ids=" + ids
                                + (baseTypes.isEmpty() ? "" : ", baseTypes=" + baseTypes));
                    }
                }
            }
            // 4. child.AcceptParent.ids/baseTypes 非空 → parentType 必须命中
            ElementType childET = dmt.getElementType(childType);
            // A child with no ElementType has no AcceptParent constraint and passes this step.
            if (childET != null) {
                Map<String, Object> acceptParent = childET.getAcceptParent();
                if (acceptParent != null) {
                    List<String> ids = asStringList(acceptParent.get("ids"));
                    List<String> baseTypes = mergeBaseTypes(acceptParent);
                    boolean hasRule = !ids.isEmpty() || !baseTypes.isEmpty();
                    if (hasRule) {
                        // Example: AcceptParent ids=["EntryAp"], parentType "FieldsetPanelAp" →
                        // not in ids or base types → fail.
                        boolean ok = ids.contains(parentType) || baseTypes.contains(parentType);
                        if (!ok) {
                            return ValidationResult.fail("Child '" + childType + "' AcceptParent whitelist does not include parent type: "
                                    + parentType + ". Allowed parent ids=" + ids
                                    + (baseTypes.isEmpty() ? "" : ", baseTypes=" + baseTypes));
                        }
                    }
                }
            }
            return ValidationResult.ok();
        } catch (Throwable t) {
            // 任何异常都不应阻断，回退到硬编码规则
            LOG.warning("[ControlValidation] ElementType dynamic check failed, fallback to hardcoded rules: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return ValidationResult.ok();
        }
    }

    /**
     * 判定类型是否为容器。优先看 ElementType.isContainer()；为 false 时查 Category.BaseType 进行兜底。
     */
    private static boolean isContainerType(DomainModelType dmt, String typeId) {
        // False for a null model or id; the caller has already checked that the ElementType
        // exists.
        if (dmt == null || typeId == null) {
            return false;
        }
        ElementType et = dmt.getElementType(typeId);
        if (et == null) {
            return false;
        }
        // An explicit isContainer flag decides at once, with no category scan.
        if (et.isContainer()) {
            return true;
        }
        // 兜底：遍历 categories，找到包含该 typeId 的分类，看其 BaseType 是否为 Container
        List<Category> categories = dmt.getCategories();
        if (categories == null) {
            return false;
        }
        // The first category listing the id decides the answer, and later categories are never
        // consulted. Example: if the id appears first under a category whose BaseType is "Field",
        // the result is false even if a later "Container" category lists it too.
        for (Category cat : categories) {
            if (cat == null || cat.getElementTypes() == null) {
                continue;
            }
            for (ElementType e : cat.getElementTypes()) {
                if (e != null && typeId.equals(e.getId())) {
                    return "Container".equals(cat.getBaseType());
                }
            }
        }
        return false;
    }

    /** 合并 accept map 中 baseType 与 basetypes 两个键的取值（去重） */
    private static List<String> mergeBaseTypes(Map<String, Object> acceptMap) {
        // Values under "baseType" come first, then values under "basetypes" not already present.
        // Example: ["Container"] and ["Container","Field"] → ["Container","Field"].
        if (acceptMap == null) return Collections.emptyList();
        List<String> result = new ArrayList<>(asStringList(acceptMap.get("baseType")));
        for (String s : asStringList(acceptMap.get("basetypes"))) {
            if (!result.contains(s)) result.add(s);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<String> asStringList(Object obj) {
        // A value that is not a List, such as a single string, is treated as empty and so adds no
        // rule.
        if (!(obj instanceof List)) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        for (Object o : (List<Object>) obj) {
            // Null elements are dropped, and other elements become strings via toString.
            if (o != null) result.add(o.toString());
        }
        return result;
    }

    /**
     * 校验过滤字段是否允许添加到目标 view 中
     */
    public static ValidationResult validateFilterColumn(String parentType, String controlType) {
        // Works from type names alone, with no form lookup; any parentType other than the three
        // filter views is rejected at the end.
        if (!ControlApFactory.isSupported(controlType)) {
            return ValidationResult.fail("Unsupported controlType: " + controlType);
        }
        if ("FilterGridViewAp".equals(parentType)) {
            if (!COMMON_FILTER_COLUMN_TYPES.contains(controlType)) {
                return ValidationResult.fail("FilterGridViewAp only accepts common filter columns: "
                        + COMMON_FILTER_COLUMN_TYPES + ". Got: " + controlType);
            }
            return ValidationResult.ok();
        }
        if ("SchemeFilterViewAp".equals(parentType)) {
            if (!SCHEME_FILTER_COLUMN_TYPES.contains(controlType)) {
                return ValidationResult.fail("SchemeFilterViewAp only accepts scheme filter columns: "
                        + SCHEME_FILTER_COLUMN_TYPES + ". Got: " + controlType);
            }
            return ValidationResult.ok();
        }
        if ("FastSearchGridViewAp".equals(parentType)) {
            if (!FAST_SEARCH_FIELD_TYPES.contains(controlType)) {
                return ValidationResult.fail("FastSearchGridViewAp only accepts: "
                        + FAST_SEARCH_FIELD_TYPES + ". Got: " + controlType);
            }
            return ValidationResult.ok();
        }
        return ValidationResult.fail("Unknown filter view parent type: " + parentType);
    }

    /**
     * The accessors hand out the unmodifiable sets themselves, so callers can read them but not
     * change them.
     */
    public static Set<String> commonFilterColumnTypes() { return COMMON_FILTER_COLUMN_TYPES; }
    public static Set<String> schemeFilterColumnTypes() { return SCHEME_FILTER_COLUMN_TYPES; }
    public static Set<String> fastSearchFieldTypes() { return FAST_SEARCH_FIELD_TYPES; }
}
