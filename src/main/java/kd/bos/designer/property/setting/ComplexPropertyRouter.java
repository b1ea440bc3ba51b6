/*
 * Routes a complex property write to its ComplexPropertyService setter. Each property name (matched
 * ignoring case) maps to one setter; the request's value is turned into what that setter takes (a
 * text, a JSON object or a JSON array; JSON text is parsed for the last two, and an object or array
 * given for a text is passed as its JSON), and the setter runs inside
 * ComplexPropertyService.withScope with the request's scope, so that the setters write the layout
 * of that scope. An unknown name is refused before anything is read, with a failed result whose
 * fieldErrors map the name to PROPERTY_COMPLEX_TYPE_INVALID.
 */
package kd.bos.designer.property.setting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormAp;

/**
 * 复杂属性路由：按属性名分派到 {@link ComplexPropertyService} 的设置方法。
 */
public final class ComplexPropertyRouter {

    /**
     * The resource group passed, with each message key, to ResManager.loadKDString for the error
     * texts below.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /** The error code of a property name no setter handles. */
    static final String COMPLEX_TYPE_INVALID = "PROPERTY_COMPLEX_TYPE_INVALID";

    /** What a property belongs to: the main entity or an entity, a field, the form, a control. */
    private static final String ENTITY = "entity";
    private static final String FIELD = "field";
    private static final String FORM = "form";
    private static final String CONTROL = "control";

    /**
     * Both maps are declared before the static block, so they exist when add runs. Static
     * initialisers run in source order, so moving these declarations below the block would make
     * add fail on null maps. The case-insensitive order makes "linkset" and "LinkSet" the same
     * key.
     */
    private static final Map<String, Function<ComplexPropertySetParam, PropertyResult>> ROUTES =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Holds the same names as ROUTES, mapped to their kind. Only isComplex reads it; route never
     * consults it.
     */
    private static final Map<String, String> KINDS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // ====== 主实体 / 单据实体（elementKey 不填） ======
        add(ENTITY, "PermissionControl", p -> ComplexPropertyService.setPermissionControl(p.getFormNumber(), map(p)));
        add(ENTITY, "PermissionDimension", p -> ComplexPropertyService.setPermissionDimension(p.getFormNumber(), map(p)));
        add(ENTITY, "PermissionItems", p -> ComplexPropertyService.setPermissionItems(p.getFormNumber(), list(p)));
        add(ENTITY, "BusinessControl", p -> ComplexPropertyService.setBusinessControl(p.getFormNumber(), map(p)));
        add(ENTITY, "NetworkControl", p -> ComplexPropertyService.setNetworkControl(p.getFormNumber(), list(p)));
        add(ENTITY, "LinkSet", p -> ComplexPropertyService.setLinkSet(p.getFormNumber(), map(p)));
        add(ENTITY, "CtLinkSet", p -> ComplexPropertyService.setCtLinkSet(p.getFormNumber(), map(p)));
        add(ENTITY, "DefaultPageSetting", p -> ComplexPropertyService.setDefaultPageSetting(p.getFormNumber(), text(p)));
        add(ENTITY, "OrgRelationList", p -> ComplexPropertyService.setOrgRelationList(p.getFormNumber(), list(p)));
        // OrgRelation sits among the entity entries but is registered as a field property. Its
        // setter receives the elementKey, and isComplex accepts it only on a Field.
        add(FIELD, "OrgRelation", p -> ComplexPropertyService.setOrgRelation(p.getFormNumber(), p.getElementKey(), map(p)));
        add(ENTITY, "UserOption", p -> ComplexPropertyService.setUserOption(p.getFormNumber(), text(p)));
        add(ENTITY, "BillTypePara", p -> ComplexPropertyService.setBillTypePara(p.getFormNumber(), text(p)));
        add(ENTITY, "BillParameter", p -> ComplexPropertyService.setBillParameter(p.getFormNumber(), text(p)));
        add(ENTITY, "BatchFeaturesEdit", p -> ComplexPropertyService.setBatchFeaturesEdit(p.getFormNumber(), map(p)));
        // ====== 字段 ======
        add(FIELD, "Features", p -> ComplexPropertyService.setFeatures(p.getFormNumber(), p.getElementKey(), map(p)));
        add(FIELD, "MustInputCondition", p -> ComplexPropertyService.setMustInputCondition(p.getFormNumber(), p.getElementKey(), map(p)));
        // The name a client sends can differ from the setter's name: Items reaches setComboItems,
        // and ItemTypes below reaches setItemClassType.
        add(FIELD, "Items", p -> ComplexPropertyService.setComboItems(p.getFormNumber(), p.getElementKey(), list(p)));
        add(FIELD, "StatusItems", p -> ComplexPropertyService.setStatusItems(p.getFormNumber(), p.getElementKey(), list(p)));
        add(FIELD, "BaseEntityId", p -> ComplexPropertyService.setBaseEntityId(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "BillEntityId", p -> ComplexPropertyService.setBillEntityId(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "Filter", p -> ComplexPropertyService.setFilter(p.getFormNumber(), p.getElementKey(), map(p)));
        add(FIELD, "ConditionalFilterRule", p -> ComplexPropertyService.setConditionalFilterRule(p.getFormNumber(), p.getElementKey(), list(p)));
        add(FIELD, "RefProps", p -> ComplexPropertyService.setRefProps(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "DisplayProp", p -> ComplexPropertyService.setDisplayProp(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "EditSearchProp", p -> ComplexPropertyService.setEditSearchProp(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "RefLayout", p -> ComplexPropertyService.setRefLayout(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "OrgFuncs", p -> ComplexPropertyService.setOrgFuncs(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "OrgViewScheme", p -> ComplexPropertyService.setOrgViewScheme(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "AsstTypeId", p -> ComplexPropertyService.setAsstTypeId(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "SummaryToField", p -> ComplexPropertyService.setSummaryToField(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "CompareTypeConfig", p -> ComplexPropertyService.setCompareTypeConfig(p.getFormNumber(), p.getElementKey(), map(p)));
        add(FIELD, "Formula", p -> ComplexPropertyService.setFormula(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "SelectableRange", p -> ComplexPropertyService.setSelectableRange(p.getFormNumber(), p.getElementKey(), map(p)));
        // FlexType is the only setter taking a fourth argument, the request's refBaseFieldKey,
        // passed as given.
        add(FIELD, "FlexType", p -> ComplexPropertyService.setFlexType(p.getFormNumber(), p.getElementKey(), text(p),
                p.getRefBaseFieldKey()));
        add(FIELD, "RefDisplayProp", p -> ComplexPropertyService.setRefDisplayProp(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "ItemTypes", p -> ComplexPropertyService.setItemClassType(p.getFormNumber(), p.getElementKey(), list(p)));
        add(FIELD, "ZoneField", p -> ComplexPropertyService.setZoneField(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "DefValue", p -> ComplexPropertyService.setDefValue(p.getFormNumber(), p.getElementKey(), text(p)));
        add(FIELD, "DefValueDesign", p -> ComplexPropertyService.setDefValueDesign(p.getFormNumber(), p.getElementKey(), map(p)));
        // ====== 实体（elementKey 为实体标识） ======
        add(ENTITY, "SplitTables", p -> ComplexPropertyService.setSplitTables(p.getFormNumber(), p.getElementKey(), list(p)));
        // ====== 表单（elementKey 不填） ======
        add(FORM, "JSPlugins", p -> ComplexPropertyService.setJSPlugins(p.getFormNumber(), list(p)));
        add(FORM, "FormVariable", p -> ComplexPropertyService.setFormVariable(p.getFormNumber(), list(p)));
        add(FORM, "ListUserOption", p -> ComplexPropertyService.setListUserOption(p.getFormNumber(), text(p)));
        add(FORM, "ListOpenLayoutBill", p -> ComplexPropertyService.setListOpenLayoutBill(p.getFormNumber(), text(p)));
        add(FORM, "TabLayout", p -> ComplexPropertyService.setTabLayout(p.getFormNumber(), map(p)));
        // ====== 控件 ======
        add(CONTROL, "CollapFields", p -> ComplexPropertyService.setCollapFields(p.getFormNumber(), p.getElementKey(), list(p)));
        // Handled by dropdownItems, which reads the request's action to choose between replacing,
        // adding or removing items.
        add(CONTROL, "DropdownItems", ComplexPropertyRouter::dropdownItems);
        add(CONTROL, "TipsSetting", p -> ComplexPropertyService.setTipsSetting(p.getFormNumber(), p.getElementKey(), map(p)));
        add(CONTROL, "Style", p -> ComplexPropertyService.setStyle(p.getFormNumber(), p.getElementKey(), map(p)));
        add(CONTROL, "FreezeList", p -> ComplexPropertyService.setFreezeList(p.getFormNumber(), p.getElementKey(), list(p)));
        add(CONTROL, "InitField", p -> ComplexPropertyService.setInitField(p.getFormNumber(), p.getElementKey(), list(p)));
        add(CONTROL, "InstantSync", p -> ComplexPropertyService.setInstantSync(p.getFormNumber(), p.getElementKey(), map(p)));
        add(CONTROL, "DefaultHiddenFields", p -> ComplexPropertyService.setDefaultHiddenFields(p.getFormNumber(), p.getElementKey(), list(p)));
        add(CONTROL, "ListSortSetting", p -> ComplexPropertyService.setListSortSetting(p.getFormNumber(), p.getElementKey(), list(p)));
        add(CONTROL, "SearchFieldItems", p -> ComplexPropertyService.setSearchFieldItems(p.getFormNumber(), p.getElementKey(), list(p)));
        add(CONTROL, "FieldId", p -> ComplexPropertyService.setFieldId(p.getFormNumber(), p.getElementKey(), text(p)));
        add(CONTROL, "EntryId", p -> ComplexPropertyService.setEntryId(p.getFormNumber(), p.getElementKey(), text(p)));
        add(CONTROL, "ListFieldId", p -> ComplexPropertyService.setListFieldId(p.getFormNumber(), p.getElementKey(), text(p)));
        add(CONTROL, "OperationKey", p -> ComplexPropertyService.setOperationKey(p.getFormNumber(), p.getElementKey(), text(p)));
        // The icon properties of buttons and pictures are texts written under their own names.
        for (String icon : new String[]{"ImageKey", "ImageHoverKey", "FontClass"}) {
            // The enhanced-for variable is effectively final, so each of the three lambdas
            // captures its own name. For example, ImageHoverKey is passed on as the property to
            // write.
            add(CONTROL, icon, p -> ComplexPropertyService.setImageIconProperty(p.getFormNumber(), p.getElementKey(), icon, text(p)));
        }
    }

    /**
     * Only static members; no instances are made.
     */
    private ComplexPropertyRouter() {
    }

    /**
     * 按属性名设置复杂属性。
     */
    public static PropertyResult route(ComplexPropertySetParam param) {
        // The lookup ignores case. Because the comparator cannot compare a null key, a null
        // property name is not expected here.
        Function<ComplexPropertySetParam, PropertyResult> setter = ROUTES.get(param.getPropertyName());
        if (setter == null) {
            // The result is returned, not thrown. No value conversion and no scope switch happen
            // for an unknown name.
            return PropertyResult.partial(String.format(ResManager.loadKDString("不支持的复杂属性类型: %1$s。",
                    "ComplexPropertyRouter_1", BOS_DESIGNER_AI), param.getPropertyName()),
                    Collections.singletonMap(String.valueOf(param.getPropertyName()), COMPLEX_TYPE_INVALID));
        }
        // Example: propertyName LinkSet with the value "[1,2]" parses to a JSON array, not a Map,
        // so map throws IllegalArgumentException. The method then returns a failure naming
        // LinkSet, with the "需要 JSON 对象。" text as the detail. Unparseable text such as "{a:" ends
        // the same way through JSONException.
        try {
            // The value helpers run inside setter.apply, so a value is converted only after the
            // scope has been handed to withScope.
            return ComplexPropertyService.withScope(param.getScope(), () -> setter.apply(param));
        } catch (IllegalArgumentException | JSONException e) {
            // Only the value conversion throws; the setters answer their own failures.
            return PropertyResult.fail(String.format(ResManager.loadKDString("属性 %1$s 的值格式不正确: %2$s",
                    "ComplexPropertyRouter_2", BOS_DESIGNER_AI), param.getPropertyName(), e.getMessage()));
        }
    }

    /**
     * Writes both maps under the same name, so a later add with the same name, in any case,
     * replaces both the setter and the kind.
     */
    private static void add(String kind, String propertyName, Function<ComplexPropertySetParam, PropertyResult> setter) {
        ROUTES.put(propertyName, setter);
        KINDS.put(propertyName, kind);
    }

    /**
     * Whether a setter handles this property name on this kind of element: a field, another
     * entity item (the main entity or an entity), the root control (its form and control
     * properties) or another control.
     */
    static boolean isComplex(String propertyName, Object element) {
        // The null check comes first because KINDS, like ROUTES, cannot look up a null key.
        String kind = propertyName == null ? null : KINDS.get(propertyName);
        // Field is tested before EntityItem, so a field is judged only against field kinds, even
        // if it is also an EntityItem. Any other element, including null, accepts control kinds,
        // and a FormAp also accepts form kinds. For example, JSPlugins on a FormAp gives true,
        // Style on a FormAp gives true, and Style on a Field gives false.
        return kind != null && (element instanceof Field ? FIELD.equals(kind) : element instanceof EntityItem ? ENTITY.equals(kind)
                : CONTROL.equals(kind) || (element instanceof FormAp && FORM.equals(kind)));
    }

    private static PropertyResult dropdownItems(ComplexPropertySetParam p) {
        // A blank or missing action means set. Trimming and lower-casing let " ADD " select add.
        String action = StringUtils.isBlank(p.getAction()) ? "set" : p.getAction().trim().toLowerCase();
        switch (action) {
            case "set":
                return ComplexPropertyService.setDropdownItems(p.getFormNumber(), p.getElementKey(), list(p));
            case "add":
                return ComplexPropertyService.addDropdownItems(p.getFormNumber(), p.getElementKey(), list(p));
            case "remove":
                return ComplexPropertyService.removeDropdownItems(p.getFormNumber(), p.getElementKey(), list(p));
            default:
                // An action such as "replace" throws here. route catches it and returns a failure
                // naming the property, with this text as the detail.
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("action 只能为 set、add 或 remove: %1$s。",
                        "ComplexPropertyRouter_3", BOS_DESIGNER_AI), p.getAction()));
        }
    }

    /** The value as a text; an object or array becomes its JSON. */
    private static String text(ComplexPropertySetParam p) {
        Object value = p.getValue();
        // A null value stays null. A Map or Collection, including a parsed JSON object or array,
        // becomes JSON text. Other values use toString, so true gives "true" and 12 gives "12".
        return value == null ? null : value instanceof Map || value instanceof Collection ? JSON.toJSONString(value) : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(ComplexPropertySetParam p) {
        // A String is parsed as JSON first, so "{\"a\":1}" becomes a JSON object. A non-string
        // value, such as a map already built from the request body, is used as is.
        Object value = p.getValue() instanceof String ? JSON.parse((String) p.getValue()) : p.getValue();
        // A null value reaches the setter as null instead of being refused.
        if (value == null || value instanceof Map) {
            return (Map<String, Object>) value;
        }
        throw new IllegalArgumentException(ResManager.loadKDString("需要 JSON 对象。", "ComplexPropertyRouter_4", BOS_DESIGNER_AI));
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(ComplexPropertySetParam p) {
        // Same conversion as map, but it requires an array. For example, "[{\"k\":1}]" becomes a
        // list, while "{}" throws below.
        Object value = p.getValue() instanceof String ? JSON.parse((String) p.getValue()) : p.getValue();
        if (value == null || value instanceof List) {
            // The cast checks only that the value is a List. Element types are not checked, so a
            // mismatch with the setter's element type shows up only when the setter reads the
            // elements.
            return (List<T>) value;
        }
        throw new IllegalArgumentException(ResManager.loadKDString("需要 JSON 数组。", "ComplexPropertyRouter_5", BOS_DESIGNER_AI));
    }
}
