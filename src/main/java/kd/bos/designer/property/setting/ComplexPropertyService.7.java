/*
 * Applies designer edits to metadata properties that need more than a plain value copy: summary
 * targets, formulas, date ranges, flex types, multi-class item lists, address zones, collapse
 * summaries and form-level JS plugins. Each method passes a callback and the property name to
 * withField, withControl or withFormAp. The callback checks the element's type, validates the
 * input and writes the metadata, then returns null on success or a localized message. The icon and
 * raw setters instead build a one-entry map for MetaPropertyService.setProperties. Several setters
 * validate all input before changing anything, so a rejected request leaves the current value in
 * place.
 */
package kd.bos.designer.property.setting;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ItemClass;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.FormulaField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.collap.FieldId;

/**
 * Holds only static setters and no fields; each method works on its arguments and on the context
 * handed to its callback.
 */
public final class ComplexPropertyService {

    // -----------------------------------------------------------------------
// 汇总 / 计算字段 / 比较类型 / 可选时间范围
// -----------------------------------------------------------------------

    public static PropertyResult setSummaryToField(String formNumber, String elementKey,
                                                   String summaryToFieldId) {
        // Works by reflection, so any field class that exposes getSummaryToField and
        // setSummaryToField is accepted. The first missing method lands in the catch below and
        // returns the unsupported message.
        return withField(formNumber, elementKey, "SummaryToField", (ctx, field) -> {
            try {
                Method getter = field.getClass()
                        .getMethod("getSummaryToField");
                Object existing = getter.invoke(field);
                Class<?> summaryClass = Class.forName("kd.bos.entity.SummaryToField");
                Object summaryObj;
                // Reusing the existing object keeps its other settings; a new one is built only
                // when the field has none yet.
                if (existing != null) {
                    summaryObj = existing;
                } else {
                    summaryObj = summaryClass.getDeclaredConstructor().newInstance();
                }
                summaryClass.getMethod("setFieldId", String.class)
                        .invoke(summaryObj, summaryToFieldId);
                // 同步 Key/Name（找不到目标字段时保持不变）
                Field<?> targetField = ctx.entityMetadata.getFieldByKey(summaryToFieldId);
                // The id string is also used as the key for this lookup. When nothing matches,
                // only FieldId changes and the earlier FieldKey and FieldName stay as they were.
                if (targetField != null) {
                    summaryClass.getMethod("setFieldKey", String.class)
                            .invoke(summaryObj, targetField.getKey());
                    summaryClass.getMethod("setFieldName", String.class)
                            .invoke(summaryObj, targetField.getFieldName());
                }
                Method setter = field.getClass()
                        .getMethod("setSummaryToField", summaryClass);
                // The setter is called even when the existing object was changed in place, so the
                // field always receives the object explicitly.
                setter.invoke(field, summaryObj);
                return null;
            } catch (NoSuchMethodException e) {
                return ResManager.loadKDString("该字段不支持设置汇总至字段。",
                        "ComplexPropertyService_5", "bos-designer-ai");
            }
        });
    }

    public static PropertyResult setCompareTypeConfig(String formNumber, String elementKey,
                                                      Map<String, Object> config) {
        return withField(formNumber, elementKey, "CompareTypeConfig", (ctx, field) -> {
            try {
                // 仅检查字段是否支持 setCompareTypeConfig。
                field.getClass().getMethod("setCompareTypeConfig",
                        Class.forName("kd.bos.metadata.entity.commonfield.CompareTypeConfig"));
                // 暂不支持此深度类型的反射构造，提示调用方改用 setProperties 传 Map。
                return ResManager.loadKDString("CompareTypeConfig 需要通过序列化器构建，建议直接使用 setProperties 传入 Map。",
                        "ComplexPropertyService_6", "bos-designer-ai");
            } catch (Exception e) {
                // A missing CompareTypeConfig class or a field class without the setter ends here,
                // with the exception's message inserted into the text.
                return String.format(ResManager.loadKDString("设置自定义比较符失败: %1$s。",
                        "ComplexPropertyService_7", "bos-designer-ai"), e.getMessage());
            }
        });
    }

    public static PropertyResult setFormula(String formNumber, String elementKey,
                                            String formula) {
        return withField(formNumber, elementKey, "Formula", (ctx, field) -> {

            // Only calculated fields carry a formula, so any other field type is rejected before
            // the expression is examined.
            if (!(field instanceof FormulaField)) {
                return ResManager.loadKDString("该字段不是计算字段类型，无法设置公式。",
                        "ComplexPropertyService_FM_0", "bos-designer-ai");
            }
            FormulaField formulaField = (FormulaField) field;

            // 空 / 全空白 → 拒绝
            if (StringUtils.isBlank(formula)) {
                return ResManager.loadKDString("表达式不能为空。",
                        "ComplexPropertyService_FM_2", "bos-designer-ai");
            }

            // 修剪两端空白后再校验和保存。
            String expression = formula.trim();

            // 语法校验，解析抛出异常时返回错误信息。
            try {
                // Parsing only checks syntax and its result is not kept; the trimmed text is what
                // gets stored. For example, "  a + b " is parsed and saved as "a + b".
                FormulaEngine.parseFormula(expression);
            } catch (Exception e) {
                return String.format(ResManager.loadKDString(
                                "表达式有误：%1$s。", "ComplexPropertyService_FM_1", "bos-designer-ai"),
                        e.getMessage());
            }

            // Reached only when parsing succeeded, so a bad expression never replaces the current
            // formula.
            formulaField.setFormula(expression);
            return null;
        });
    }

    public static PropertyResult setSelectableRange(String formNumber, String elementKey,
                                                    Map<String, Object> rangeData) {
        return withField(formNumber, elementKey, "SelectableRange", (ctx, field) -> {
            if (!(field instanceof DateTimeField)) {
                return ResManager.loadKDString("该字段不是日期类型，无法设置可选范围。",
                        "ComplexPropertyService_SR_0", "bos-designer-ai");
            }
            DateTimeField dtField = (DateTimeField) field;
            // 只识别 MinDate / MaxDate，其它键忽略；未传入范围时清空。
            if (rangeData == null || rangeData.isEmpty()) {
                // Both bounds are reset to empty strings rather than null.
                dtField.setMinDate("");
                dtField.setMaxDate("");
                return null;
            }
            // The two keys are handled independently: a map holding only MaxDate changes the upper
            // bound and leaves MinDate as it was.
            if (rangeData.containsKey("MinDate")) {
                dtField.setMinDate(toStr(rangeData.get("MinDate")));
            }
            if (rangeData.containsKey("MaxDate")) {
                dtField.setMaxDate(toStr(rangeData.get("MaxDate")));
            }
            return null;
        });
    }

// -----------------------------------------------------------------------
// 弹性域 / 基础资料属性 / 多类别 / 地址区域 / 图标 / 任意 Prop
// -----------------------------------------------------------------------

    /**
     * 设置弹性域字段的弹性域类型，不指定关联基础资料字段。
     */
    public static PropertyResult setFlexType(String formNumber, String elementKey, String flexTypeId) {
        // Passes null as the reference key, so a type change leaves RefBaseFieldId alone, while
        // clearing the type still empties it.
        return setFlexType(formNumber, elementKey, flexTypeId, null);
    }

    /**
     * 设置弹性域字段的弹性域类型。
     * <ul>
     *   <li>{@code flexTypeId}：弹性域类型的整数 ID；null、空串或 "0" 时清空类型与关联字段。</li>
     *   <li>{@code refBaseFieldKey}（选填）：关联字段 Key，该字段须为基础资料字段；
     *       类型发生变化时，将其 Id 写入 {@code RefBaseFieldId}。</li>
     * </ul>
     */
    public static PropertyResult setFlexType(String formNumber, String elementKey,
                                             String flexTypeId, String refBaseFieldKey) {
        return withField(formNumber, elementKey, "FlexType", (ctx, field) -> {
            if (!(field instanceof FlexField)) {
                return ResManager.loadKDString("该字段不是弹性域类型，无法设置弹性域类型。",
                        "ComplexPropertyService_FT_0", "bos-designer-ai");
            }
            FlexField flexField = (FlexField) field;

            // flexTypeId: null/空串/"0" 视为清空
            if (StringUtils.isBlank(flexTypeId) || "0".equals(flexTypeId.trim())) {
                // The "0" test runs on trimmed text, so " 0 " also clears the type. The cleared
                // state is type 0 with an empty RefBaseFieldId.
                flexField.setFlexType(0);
                flexField.setRefBaseFieldId("");
                return null;
            }

            int typeId;
            try {
                // Trimmed before parsing, so " 12 " becomes 12. Text such as "12a", or a number
                // outside int range, returns the message quoting the raw input.
                typeId = Integer.parseInt(flexTypeId.trim());
            } catch (NumberFormatException e) {
                return String.format(ResManager.loadKDString("弹性域类型 ID 必须为整数: %1$s。",
                                "ComplexPropertyService_FT_1", "bos-designer-ai"),
                        flexTypeId);
            }
            // The old type is read before the new one is written, so the change test below can
            // compare them.
            int oldType = flexField.getFlexType();
            // The type is stored before the reference checks. An unknown or non-basedata
            // refBaseFieldKey therefore returns an error after the type has already changed.
            flexField.setFlexType(typeId);

            // 仅在弹性域类型真正发生变化且指定了 refBaseFieldKey 时，更新 refBaseFieldId
            if (typeId != oldType && StringUtils.isNotBlank(refBaseFieldKey)) {
                // Example: old type 5 and new type 5 keep RefBaseFieldId even when a key is given,
                // while old 5 and new 7 with a key write that field's Id.
                Field<?> refField = ctx.entityMetadata.getFieldByKey(refBaseFieldKey.trim());
                if (refField == null) {
                    return String.format(ResManager.loadKDString("未找到关联基础资料字段: %1$s。",
                                    "ComplexPropertyService_FT_2", "bos-designer-ai"),
                            refBaseFieldKey);
                }
                if (!(refField instanceof BasedataField)) {
                    return String.format(ResManager.loadKDString("关联字段 %1$s 不是基础资料字段。",
                                    "ComplexPropertyService_FT_3", "bos-designer-ai"),
                            refBaseFieldKey);
                }
                // The field's Id is stored, not the key that was passed in.
                flexField.setRefBaseFieldId(refField.getId());
            }
            return null;
        });
    }

    /**
     * 设置基础资料属性字段的显示属性，空白时置为空串。
     */
    public static PropertyResult setRefDisplayProp(String formNumber, String elementKey,
                                                   String refDisplayProp) {
        return withField(formNumber, elementKey, "RefDisplayProp", (ctx, field) -> {
            if (!(field instanceof BasedataPropField)) {
                return ResManager.loadKDString("该字段不是基础资料属性字段，无法设置显示属性。",
                        "ComplexPropertyService_RDP_0", "bos-designer-ai");
            }
            BasedataPropField bdField = (BasedataPropField) field;
            // Blank input becomes an empty string, and any other text is stored trimmed.
            bdField.setRefDisplayProp(
                    StringUtils.isBlank(refDisplayProp) ? "" : refDisplayProp.trim());
            return null;
        });
    }

    /**
     * 设置多类别基础资料字段的基础资料类列表。
     */
    public static PropertyResult setItemClassType(String formNumber, String elementKey,
                                                  List<Map<String, Object>> items) {
        return withField(formNumber, elementKey, "ItemTypes", (ctx, field) -> {
            // Casting through Object lets the generic Field<?> be tested against and cast to
            // ItemClassTypeField, which the compiler may reject when the two types are not related
            // by inheritance.
            if (!((Object) field instanceof ItemClassTypeField)) {
                return ResManager.loadKDString("该字段不是多类别基础资料类型字段，无法设置类型列表。",
                        "ComplexPropertyService_ICT_0", "bos-designer-ai");
            }
            ItemClassTypeField ictField = (ItemClassTypeField) (Object) field;
            // Entries go into a separate list first. The field's own list is touched only after
            // every entry passes validation, so an error leaves it unchanged.
            List<ItemClass> itemClasses = new ArrayList<>(items == null ? 0 : items.size());
            if (items != null && !items.isEmpty()) {
                Set<String> seen = new HashSet<>(items.size());
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> m = items.get(i);
                    String baseEntityId = toStr(m.get("BaseEntityId"));
                    // Positions in the message are one-based: a blank id in the first map is
                    // reported as item 1.
                    if (StringUtils.isBlank(baseEntityId)) {
                        return String.format(ResManager.loadKDString("第 %1$s 项的 BaseEntityId 不能为空。",
                                "ComplexPropertyService_ICT_1", "bos-designer-ai"),
                                String.valueOf(i + 1));
                    }
                    // Set.add returns false for an id already seen, so the second of two equal
                    // BaseEntityId values aborts the whole call.
                    if (!seen.add(baseEntityId)) {
                        return String.format(ResManager.loadKDString("BaseEntityId '%1$s' 重复。",
                                "ComplexPropertyService_ICT_2", "bos-designer-ai"),
                                baseEntityId);
                    }
                    ItemClass ic = new ItemClass();
                    ic.setBaseEntityId(baseEntityId);
                    // Caption is optional; without the key the ItemClass keeps whatever caption it
                    // was built with.
                    if (m.containsKey("Caption")) {
                        ic.setCaption(new LocaleString(toStr(m.get("Caption"))));
                    }
                    itemClasses.add(ic);
                }
            }
            // The list is cleared and refilled in place rather than replaced, so a null or empty
            // items list leaves the field with no item classes.
            ictField.getItemTypes().clear();
            ictField.getItemTypes().addAll(itemClasses);
            return null;
        });
    }

    /**
     * 设置地址字段的区域字段。
     */
    public static PropertyResult setZoneField(String formNumber, String elementKey,
                                              String zoneField) {
        return withField(formNumber, elementKey, "ZoneField", (ctx, field) -> {
            if (!((Object) field instanceof AddressField)) {
                return ResManager.loadKDString("该字段不是地址字段，无法设置区域字段。",
                        "ComplexPropertyService_ZF_0", "bos-designer-ai");
            }
            AddressField af = (AddressField) (Object) field;
            // Unlike the other string setters here, blank input is stored as null, and non-blank
            // text is kept untrimmed.
            af.setZoneField(StringUtils.isBlank(zoneField) ? null : zoneField);
            return null;
        });
    }

    /**
     * 通过 MetaPropertyService.setProperties 设置图标类文本属性，值为 null 时写入空串。
     */
    public static PropertyResult setImageIconProperty(String formNumber, String elementKey,
                                                      String propertyName, String value) {
        Map<String, Object> props = new HashMap<>();
        // A null value is replaced by an empty string before the call is delegated.
        props.put(propertyName, value != null ? value : "");
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    /**
     * 按属性名直接写入任意属性值。
     */
    public static PropertyResult setRawProperty(String formNumber, String elementKey,
                                                String propertyName, Object value) {
        Map<String, Object> props = new HashMap<>();
        // No type or null handling happens here; the value goes into the map exactly as given.
        props.put(propertyName, value);
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    public static PropertyResult setJSPlugins(String formNumber, List<Map<String, Object>> plugins) {
        // 表单级（非控件级）属性，写入 FormAp。
        return withFormAp(formNumber, "JSPlugins", (ctx, formAp) -> {
            formAp.setJsPlugins(parsePlugins(plugins));
            return null;
        });
    }

// -----------------------------------------------------------------------
// 折叠摘要
// -----------------------------------------------------------------------


    public static PropertyResult setCollapFields(String formNumber, String elementKey,
                                                 List<Map<String, Object>> items) {
        return withControl(formNumber, elementKey, "CollapFields", (ctx, controlAp) -> {
            // The same Object cast as above lets the control be tested for ContainerAp, whose
            // collapse list is the only place these entries can go.
            if (!((Object) controlAp instanceof ContainerAp)) {
                return ResManager.loadKDString("该控件不是容器控件，无法设置折叠摘要字段。",
                        "ComplexPropertyService_CF_0", "bos-designer-ai");
            }
            // 硬边界：折叠摘要的字段数不能超过7个
            if (items != null && items.size() > 7) {
                // The limit is checked before the list is cleared, so a request with eight items
                // is rejected and the existing summary fields stay untouched.
                return ResManager.loadKDString("“折叠摘要”的字段数不能超过7个。",
                        "ComplexPropertyService_CF_1", "bos-designer-ai");
            }
            ContainerAp<?> container = (ContainerAp<?>) (Object) controlAp;
            // The container's own list is changed in place and cleared first, so a null items list
            // empties the summary.
            List<FieldId> fieldIds = container.getCollapFields();
            fieldIds.clear();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> m = items.get(i);
                    FieldId fid = new FieldId();
                    // Id and Name are copied from each map as given, while Key is set only when
                    // the map contains it.
                    fid.setId(toStr(m.get("Id")));
                    fid.setName(toStr(m.get("Name")));
                    // Seq starts at zero, so the third map in the list gets seq 2.
                    fid.setSeq(i); // 按列表顺序自动填充 seq
                    if (m.containsKey("Key")) {
                        fid.setKey(toStr(m.get("Key")));
                    }
                    fieldIds.add(fid);
                }
            }
            return null;
        });
    }

}
