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

/**
 * 复杂属性路由：按属性名分派到 {@link ComplexPropertyService} 的设置方法。
 */
public final class ComplexPropertyRouter {

    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /** The error code of a property name no setter handles. */
    static final String COMPLEX_TYPE_INVALID = "PROPERTY_COMPLEX_TYPE_INVALID";

    private static final Map<String, Function<ComplexPropertySetParam, PropertyResult>> ROUTES =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // ====== 主实体 / 单据实体（elementKey 不填） ======
        ROUTES.put("PermissionControl", p -> ComplexPropertyService.setPermissionControl(p.getFormNumber(), map(p)));
        ROUTES.put("PermissionDimension", p -> ComplexPropertyService.setPermissionDimension(p.getFormNumber(), map(p)));
        ROUTES.put("PermissionItems", p -> ComplexPropertyService.setPermissionItems(p.getFormNumber(), list(p)));
        ROUTES.put("BusinessControl", p -> ComplexPropertyService.setBusinessControl(p.getFormNumber(), map(p)));
        ROUTES.put("NetworkControl", p -> ComplexPropertyService.setNetworkControl(p.getFormNumber(), list(p)));
        ROUTES.put("LinkSet", p -> ComplexPropertyService.setLinkSet(p.getFormNumber(), map(p)));
        ROUTES.put("CtLinkSet", p -> ComplexPropertyService.setCtLinkSet(p.getFormNumber(), map(p)));
        ROUTES.put("DefaultPageSetting", p -> ComplexPropertyService.setDefaultPageSetting(p.getFormNumber(), text(p)));
        ROUTES.put("OrgRelationList", p -> ComplexPropertyService.setOrgRelationList(p.getFormNumber(), list(p)));
        ROUTES.put("OrgRelation", p -> ComplexPropertyService.setOrgRelation(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("UserOption", p -> ComplexPropertyService.setUserOption(p.getFormNumber(), text(p)));
        ROUTES.put("BillTypePara", p -> ComplexPropertyService.setBillTypePara(p.getFormNumber(), text(p)));
        ROUTES.put("BillParameter", p -> ComplexPropertyService.setBillParameter(p.getFormNumber(), text(p)));
        ROUTES.put("BatchFeaturesEdit", p -> ComplexPropertyService.setBatchFeaturesEdit(p.getFormNumber(), map(p)));
        // ====== 字段 ======
        ROUTES.put("Features", p -> ComplexPropertyService.setFeatures(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("MustInputCondition", p -> ComplexPropertyService.setMustInputCondition(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("Items", p -> ComplexPropertyService.setComboItems(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("StatusItems", p -> ComplexPropertyService.setStatusItems(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("BaseEntityId", p -> ComplexPropertyService.setBaseEntityId(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("BillEntityId", p -> ComplexPropertyService.setBillEntityId(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("Filter", p -> ComplexPropertyService.setFilter(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("ConditionalFilterRule", p -> ComplexPropertyService.setConditionalFilterRule(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("RefProps", p -> ComplexPropertyService.setRefProps(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("DisplayProp", p -> ComplexPropertyService.setDisplayProp(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("EditSearchProp", p -> ComplexPropertyService.setEditSearchProp(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("RefLayout", p -> ComplexPropertyService.setRefLayout(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("OrgFuncs", p -> ComplexPropertyService.setOrgFuncs(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("OrgViewScheme", p -> ComplexPropertyService.setOrgViewScheme(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("AsstTypeId", p -> ComplexPropertyService.setAsstTypeId(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("SummaryToField", p -> ComplexPropertyService.setSummaryToField(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("CompareTypeConfig", p -> ComplexPropertyService.setCompareTypeConfig(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("Formula", p -> ComplexPropertyService.setFormula(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("SelectableRange", p -> ComplexPropertyService.setSelectableRange(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("FlexType", p -> ComplexPropertyService.setFlexType(p.getFormNumber(), p.getElementKey(), text(p),
                p.getRefBaseFieldKey()));
        ROUTES.put("RefDisplayProp", p -> ComplexPropertyService.setRefDisplayProp(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("ItemTypes", p -> ComplexPropertyService.setItemClassType(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("ZoneField", p -> ComplexPropertyService.setZoneField(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("DefValue", p -> ComplexPropertyService.setDefValue(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("DefValueDesign", p -> ComplexPropertyService.setDefValueDesign(p.getFormNumber(), p.getElementKey(), map(p)));
        // ====== 实体（elementKey 为实体标识） ======
        ROUTES.put("SplitTables", p -> ComplexPropertyService.setSplitTables(p.getFormNumber(), p.getElementKey(), list(p)));
        // ====== 表单（elementKey 不填） ======
        ROUTES.put("JSPlugins", p -> ComplexPropertyService.setJSPlugins(p.getFormNumber(), list(p)));
        ROUTES.put("FormVariable", p -> ComplexPropertyService.setFormVariable(p.getFormNumber(), list(p)));
        ROUTES.put("ListUserOption", p -> ComplexPropertyService.setListUserOption(p.getFormNumber(), text(p)));
        ROUTES.put("ListOpenLayoutBill", p -> ComplexPropertyService.setListOpenLayoutBill(p.getFormNumber(), text(p)));
        ROUTES.put("TabLayout", p -> ComplexPropertyService.setTabLayout(p.getFormNumber(), map(p)));
        // ====== 控件 ======
        ROUTES.put("CollapFields", p -> ComplexPropertyService.setCollapFields(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("DropdownItems", ComplexPropertyRouter::dropdownItems);
        ROUTES.put("TipsSetting", p -> ComplexPropertyService.setTipsSetting(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("Style", p -> ComplexPropertyService.setStyle(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("FreezeList", p -> ComplexPropertyService.setFreezeList(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("InitField", p -> ComplexPropertyService.setInitField(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("InstantSync", p -> ComplexPropertyService.setInstantSync(p.getFormNumber(), p.getElementKey(), map(p)));
        ROUTES.put("DefaultHiddenFields", p -> ComplexPropertyService.setDefaultHiddenFields(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("ListSortSetting", p -> ComplexPropertyService.setListSortSetting(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("SearchFieldItems", p -> ComplexPropertyService.setSearchFieldItems(p.getFormNumber(), p.getElementKey(), list(p)));
        ROUTES.put("FieldId", p -> ComplexPropertyService.setFieldId(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("EntryId", p -> ComplexPropertyService.setEntryId(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("ListFieldId", p -> ComplexPropertyService.setListFieldId(p.getFormNumber(), p.getElementKey(), text(p)));
        ROUTES.put("OperationKey", p -> ComplexPropertyService.setOperationKey(p.getFormNumber(), p.getElementKey(), text(p)));
        // The icon properties of buttons and pictures are texts written under their own names.
        for (String icon : new String[]{"ImageKey", "ImageHoverKey", "FontClass"}) {
            ROUTES.put(icon, p -> ComplexPropertyService.setImageIconProperty(p.getFormNumber(), p.getElementKey(), icon, text(p)));
        }
    }

    private ComplexPropertyRouter() {
    }

    /**
     * 按属性名设置复杂属性。
     */
    public static PropertyResult route(ComplexPropertySetParam param) {
        Function<ComplexPropertySetParam, PropertyResult> setter = ROUTES.get(param.getPropertyName());
        if (setter == null) {
            return PropertyResult.partial(String.format(ResManager.loadKDString("不支持的复杂属性类型: %1$s。",
                    "ComplexPropertyRouter_1", BOS_DESIGNER_AI), param.getPropertyName()),
                    Collections.singletonMap(String.valueOf(param.getPropertyName()), COMPLEX_TYPE_INVALID));
        }
        try {
            return ComplexPropertyService.withScope(param.getScope(), () -> setter.apply(param));
        } catch (IllegalArgumentException | JSONException e) {
            // Only the value conversion throws; the setters answer their own failures.
            return PropertyResult.fail(String.format(ResManager.loadKDString("属性 %1$s 的值格式不正确: %2$s",
                    "ComplexPropertyRouter_2", BOS_DESIGNER_AI), param.getPropertyName(), e.getMessage()));
        }
    }

    /**
     * Whether a setter handles this property name.
     */
    static boolean isComplex(String propertyName) {
        return propertyName != null && ROUTES.containsKey(propertyName);
    }

    private static PropertyResult dropdownItems(ComplexPropertySetParam p) {
        String action = StringUtils.isBlank(p.getAction()) ? "set" : p.getAction().trim().toLowerCase();
        switch (action) {
            case "set":
                return ComplexPropertyService.setDropdownItems(p.getFormNumber(), p.getElementKey(), list(p));
            case "add":
                return ComplexPropertyService.addDropdownItems(p.getFormNumber(), p.getElementKey(), list(p));
            case "remove":
                return ComplexPropertyService.removeDropdownItems(p.getFormNumber(), p.getElementKey(), list(p));
            default:
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("action 只能为 set、add 或 remove: %1$s。",
                        "ComplexPropertyRouter_3", BOS_DESIGNER_AI), p.getAction()));
        }
    }

    /** The value as a text; an object or array becomes its JSON. */
    private static String text(ComplexPropertySetParam p) {
        Object value = p.getValue();
        return value == null ? null : value instanceof Map || value instanceof Collection ? JSON.toJSONString(value) : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(ComplexPropertySetParam p) {
        Object value = p.getValue() instanceof String ? JSON.parse((String) p.getValue()) : p.getValue();
        if (value == null || value instanceof Map) {
            return (Map<String, Object>) value;
        }
        throw new IllegalArgumentException(ResManager.loadKDString("需要 JSON 对象。", "ComplexPropertyRouter_4", BOS_DESIGNER_AI));
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(ComplexPropertySetParam p) {
        Object value = p.getValue() instanceof String ? JSON.parse((String) p.getValue()) : p.getValue();
        if (value == null || value instanceof List) {
            return (List<T>) value;
        }
        throw new IllegalArgumentException(ResManager.loadKDString("需要 JSON 数组。", "ComplexPropertyRouter_5", BOS_DESIGNER_AI));
    }
}
