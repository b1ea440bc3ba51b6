/*
 * Applies structured designer properties, whose values are maps, lists or typed objects rather
 * than plain strings, to stored form metadata. The root-layout settings and the search field items
 * load a MetaContext with loadCtx, check editability, change the in-memory metadata, save it with
 * MetaPropertyService.saveMetadata, and turn any exception into a failed PropertyResult. Batch
 * features, the tracking set and default values instead pass a callback to withMainEntity,
 * withBillEntity or withField, where a null return means success and a string is the failure
 * message. Simple ids are sent to MetaPropertyService.setProperties as single-entry maps.
 */
package kd.bos.designer.property.setting;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.entity.Features;
import kd.bos.form.control.SearchItem;
import kd.bos.metadata.TabLayout;
import kd.bos.metadata.TabLayoutItem;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.CtLinkSet;
import kd.bos.metadata.entity.CtLinkSetItem;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.PriceField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.mcontrol.SearchAp;

/**
 * 复杂类型属性设置服务。
 *
 * <p>用于操作表单设计器中"复杂"类型的属性,即 value 不是简单字符串,而是
 * Map / List / 嵌套对象等结构化数据的属性,例如:</p>
 *
 * <ul>
 *   <li>{@code BatchFeaturesEdit} — 单据主实体字段批量Features(嵌套 Map&lt;fieldKey, Map&lt;prop, val&gt;&gt;)</li>
 *   <li>{@code ListUserOption} — 单据列表用户自定义参数(setListUserOption)</li>
 *   <li>{@code ListOpenLayoutBill} — 单据列表打开布局单据(setListOpenLayoutBill)</li>
 *   <li>{@code FieldId} — 字段关联ID(setFieldId)</li>
 *   <li>{@code EntryId} — 分录关联ID(setEntryId)</li>
 *   <li>{@code SearchFieldItems} — 搜索栏搜索字段项(setSearchFieldItems)</li>
 *   <li>{@code TabLayout} — 单据表单页签排版设置(setTabLayout)</li>
 *   <li>{@code CtLinkSet} — 单据跟踪配置(setCtLinkSet)</li>
 *   <li>{@code ListFieldId} — 列表字段ID(setListFieldId)</li>
 *   <li>{@code OperationKey} — 控件绑定的操作标识(setOperationKey)</li>
 *   <li>{@code DefValue} — 字段缺省值,数值类字段校验数值格式(setDefValue)</li>
 * </ul>
 *
 * <p>所有失败都封装到 {@link PropertyResult#fail(String)}。</p>
 */
public final class ComplexPropertyService {

    /** 字段类型到允许的 fun 值的映射 */
    private static final Map<Class<?>, Set<String>> FIELD_ALLOWED_FUNC_TYPES;

    // ======================== 1. BatchFeaturesEdit ========================

    /**
     * 设置单据主实体字段批量Features。
     *
     * <p>批量修改 FormMetadata 中多个字段的 Features 信息,
     * 支持一次调用修改多个字段的多个属性。</p>
     *
     * <p>batchData 为 Map 格式:Map&lt;fieldKey, Map&lt;propertyName, value&gt;&gt;,
     * 其中 fieldKey 是字段标识,propertyName 是 Features 属性名,value 是属性值(按布尔值解析)。</p>
     *
     * <p>支持的 Features 属性名(共9个):</p>
     * <ul>
     *   <li>Copyable</li>
     *   <li>Importable</li>
     *   <li>Exportable</li>
     *   <li>BulkEditable</li>
     *   <li>MultiFillable</li>
     *   <li>SeriesNewTote</li>
     *   <li>ConvertTote</li>
     *   <li>AllowVoucher</li>
     *   <li>F7BatchFill</li>
     * </ul>
     *
     * @param formNumber 表单标识
     * @param batchData  批量Features数据,fieldKey → (propertyName → value)
     * @return {@link PropertyResult},失败时 message 包含具体错误信息
     */
    public static PropertyResult setBatchFeaturesEdit(String formNumber, Map<String, Object> batchData) {
        return withMainEntity(formNumber, "BatchFeaturesEdit", (ctx, mainEntity) -> {
            // A null or empty batchData changes nothing and still returns null, so it counts as
            // success, not as an error.
            if (batchData == null || batchData.isEmpty()) {
                // 空数据不做任何操作
                return null;
            }

            // Errors are collected rather than returned at once. A bad entry is skipped with
            // continue and every other field in the batch is still updated, so for {"a": {...},
            // "b": "x"} field a gets its flags while the result carries only the message for b.
            StringBuilder errors = new StringBuilder();

            // 遍历每个字段的 Features 设置
            for (Map.Entry<String, Object> entry : batchData.entrySet()) {
                String elementKey = entry.getKey();
                // Each value must itself be a Map of flag names; a scalar such as true given for a
                // field key is reported and skipped instead of being cast.
                if (!(entry.getValue() instanceof Map)) {
                    errors.append(String.format(ResManager.loadKDString("字段 %1$s 的值必须是 Map 类型；",
                            "ComplexPropertyService_BFE_1", "bos-designer-ai"), elementKey));
                    continue;
                }

                // The cast is unchecked. Keys inside props are only compared by name below, so
                // keys that are not Strings are never matched.
                @SuppressWarnings("unchecked")
                Map<String, Object> props = (Map<String, Object>) entry.getValue();

                // 在主实体中按 elementKey 查找字段
                Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
                // Lookup goes through ctx.entityMetadata rather than the layout, so the key must
                // be a field key. An unknown key adds one message and the loop moves on.
                if (field == null) {
                    errors.append(String.format(ResManager.loadKDString("未找到字段: %1$s；",
                            "ComplexPropertyService_BFE_0", "bos-designer-ai"), elementKey));
                    continue;
                }

                // 获取 Features 对象（若为空则创建）
                Features f = field.getFeatures();
                // A field without Features gets a fresh object, and setFeatures attaches it.
                // Without that call the flags set below would land on a detached object and be
                // lost.
                if (f == null) {
                    f = new Features();
                    field.setFeatures(f);
                }

                // 逐个属性设置
                if (props.containsKey("Copyable")) {
                    // Only flags present as keys are touched, so a partial map such as {Copyable:
                    // false} leaves the other eight flags as they were; every value goes through
                    // toBool.
                    f.setCopyable(toBool(props.get("Copyable")));
                }
                if (props.containsKey("Importable")) {
                    f.setImportable(toBool(props.get("Importable")));
                }
                if (props.containsKey("Exportable")) {
                    f.setExportable(toBool(props.get("Exportable")));
                }
                if (props.containsKey("BulkEditable")) {
                    f.setBulkEditable(toBool(props.get("BulkEditable")));
                }
                if (props.containsKey("MultiFillable")) {
                    f.setMultiFillable(toBool(props.get("MultiFillable")));
                }
                if (props.containsKey("SeriesNewTote")) {
                    f.setSeriesNewTote(toBool(props.get("SeriesNewTote")));
                }
                if (props.containsKey("ConvertTote")) {
                    f.setConvertTote(toBool(props.get("ConvertTote")));
                }
                if (props.containsKey("AllowVoucher")) {
                    // The incoming key is AllowVoucher while the setter is setAllowvoucher, so
                    // callers must spell the key exactly as in the condition.
                    f.setAllowvoucher(toBool(props.get("AllowVoucher")));
                }
                if (props.containsKey("F7BatchFill")) {
                    f.setF7BatchFill(toBool(props.get("F7BatchFill")));
                }
            }

            // 若有校验错误,返回错误信息
            if (errors.length() > 0) {
                // Messages are joined in the map's iteration order, and each one ends with the
                // separator from its own resource string.
                return errors.toString();
            }

            return null;
        });
    }

    // ======================== 2. ListUserOption ========================

    /**
     * 设置单据列表用户自定义参数。
     *
     * <p>该属性挂在 FormMetadata 的 RootAp 上,因此走 {@code loadCtx} + 手动
     * {@code MetaPropertyService.saveMetadata}。传入 null 或空白字符串表示清空该属性;
     * 否则先校验参数表单后写入。</p>
     *
     * @param formNumber           表单标识
     * @param listOptionFormNumber 参数表单标识;传入 null 或空白字符串表示清空
     * @return {@link PropertyResult}
     */
    public static PropertyResult setListUserOption(String formNumber, String listOptionFormNumber) {
        try {
            // loadCtx yields null when the form cannot be loaded, and that is reported as a
            // missing form before any edit check runs.
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            // Editability is checked before anything on the metadata changes, and a non-null
            // string from checkEditable is returned unchanged as the failure message.
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }

            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "表单元数据rootAp为空。", "ComplexPropertyService_FV_1", "bos-designer-ai"));
            }

            // 空值表示清空该属性
            if (StringUtils.isBlank(listOptionFormNumber)) {
                // Clearing writes null and saves at once, skipping the parameter-form check; input
                // made only of whitespace also counts as blank.
                rootAp.setListUserOption(null);
                return MetaPropertyService.saveMetadata(ctx);
            }

            // 校验参数表单
            String validErr = validateParameterForm(listOptionFormNumber, "ListUserOption",
                    rootAp.getListUserOption());
            // validateParameterForm receives the new number, the property name and the value now
            // stored on the root layout. Any non-null result aborts before the root layout is
            // changed.
            if (validErr != null) {
                return PropertyResult.fail(validErr);
            }

            // The number is stored as given, without trimming, unlike the layout bill setter.
            rootAp.setListUserOption(listOptionFormNumber);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Any exception during load, check or save becomes a failure whose text names the
            // property and the exception message; nothing is rethrown.
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。",
                    "ComplexPropertyService_11", "bos-designer-ai"), "ListUserOption", e.getMessage()));
        }
    }

    // ======================== 3. ListOpenLayoutBill ========================

    /**
     * 设置单据列表打开布局单据。
     *
     * <p>该属性挂在 FormMetadata 的 RootAp 上,因此走 {@code loadCtx} + 手动
     * {@code MetaPropertyService.saveMetadata}。</p>
     *
     * <p>取值为布局单据的编码,传空白字符串或 null 表示清空该属性。</p>
     *
     * @param formNumber 表单标识
     * @param layoutNumber 布局单据编码;传空白字符串或 null 表示清空
     * @return PropertyResult
     */
    public static PropertyResult setListOpenLayoutBill(String formNumber, String layoutNumber) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }

            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "表单元数据rootAp为空。",
                        "ComplexPropertyService_FV_1", "bos-designer-ai"));
            }

            // 空值表示清空该属性
            if (StringUtils.isBlank(layoutNumber)) {
                // Clearing here writes an empty string, not null as setListUserOption does, so a
                // cleared value reads back as "".
                rootAp.setListOpenLayoutBill("");
                return MetaPropertyService.saveMetadata(ctx);
            }

            // 通过 entityId 反查 masterId,实体模型类型已知时校验布局是否存在
            String entityId = ctx.formMetadata.getEntityId();
            // The master id is looked up from the form's entity id and passed to the layout check
            // together with the entity's model type.
            String masterId = MetadataDao.getMasterId(entityId);
            // If the entity metadata is missing or reports no model type, validation is skipped
            // and the trimmed number is written unchecked.
            String modelType = ctx.entityMetadata != null ? ctx.entityMetadata.getModelType() : null;
            if (modelType != null) {
                // Validation and storage both use the trimmed number, so " L01 " is checked and
                // saved as "L01".
                String validErr = validateLayoutNumber(layoutNumber.trim(), masterId, modelType);
                if (validErr != null) {
                    return PropertyResult.fail(validErr);
                }
            }

            rootAp.setListOpenLayoutBill(layoutNumber.trim());
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。",
                    "ComplexPropertyService_11", "bos-designer-ai"),
                    "ListOpenLayoutBill", e.getMessage()));
        }
    }

    // ======================== 4. FieldId ========================

    /**
     * 设置字段关联ID。
     *
     * <p>{@code fieldId} 为 null 时按空字符串写入。</p>
     *
     * @param formNumber 表单标识
     * @param elementKey 控件标识
     * @param fieldId    字段关联ID(null 按空字符串处理)
     * @return {@link PropertyResult}
     */
    public static PropertyResult setFieldId(String formNumber, String elementKey, String fieldId) {
        Map<String, Object> props = new HashMap<>();
        // Null becomes an empty string so the property is written as cleared. setProperties
        // receives a one-entry map keyed by the property name.
        props.put("FieldId", fieldId != null ? fieldId : "");
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    // ======================== 5. EntryId ========================

    /**
     * 设置分录关联ID。
     *
     * <p>{@code entryId} 为 null 时按空字符串写入。</p>
     *
     * @param formNumber 表单标识
     * @param elementKey 控件标识
     * @param entryId    分录关联ID(null 按空字符串处理)
     * @return {@link PropertyResult}
     */
    public static PropertyResult setEntryId(String formNumber, String elementKey, String entryId) {
        // 复用 setProperties,但需要特殊处理 null 值
        Map<String, Object> props = new HashMap<>();
        props.put("EntryId", entryId != null ? entryId : "");
        // The key EntryId is the property name that setProperties applies to the control named by
        // elementKey.
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    // ======================== 6. SearchFieldItems ========================

    /**
     * 设置搜索栏的搜索字段项。
     *
     * <p>backing {@code List<SearchItem>}。每项 {@code FieldName} 必填且不可重复;
     * {@code FieldCaption} 可选(构造 LocaleString)。</p>
     *
     * @param formNumber 表单标识
     * @param elementKey 搜索栏控件标识
     * @param items      搜索字段项列表,每项为 Map,键: FieldName(必填), FieldCaption(可选)
     * @return {@link PropertyResult}
     */
    public static PropertyResult setSearchFieldItems(String formNumber, String elementKey, List<Map<String, Object>> items) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }

            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            // A missing key and a control of the wrong type are separate failures, so a typo can
            // be told apart from a key that names some other control.
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "未找到控件: %1$s。", "ComplexPropertyService_SFI_0", "bos-designer-ai"), elementKey));
            }

            if (!(controlAp instanceof SearchAp)) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "目标控件不是搜索栏，无法设置搜索字段。",
                        "ComplexPropertyService_SFI_1", "bos-designer-ai"));
            }

            SearchAp searchAp = (SearchAp) controlAp;
            // A new list is always built and assigned, so the call replaces all existing search
            // items; null or empty items clears them.
            List<SearchItem> searchItems = new ArrayList<SearchItem>();
            if (items != null && !items.isEmpty()) {
                Set<String> seen = new HashSet<String>();
                // Validation and construction share one loop, but nothing is written to searchAp
                // until the loop ends, so an error at any item leaves the stored items unchanged.
                for (int i = 0; i < items.size(); i++) {
                    // A null element in items throws on item.get and ends in the generic failure
                    // from the catch block.
                    Map<String, Object> item = items.get(i);
                    String fieldName = toStr(item.get("FieldName"));
                    if (StringUtils.isBlank(fieldName)) {
                        // The position in the message is one-based, so a blank FieldName in the
                        // third map reports item 3.
                        return PropertyResult.fail(String.format(ResManager.loadKDString(
                                "第 %1$s 项的 FieldName 不能为空。",
                                "ComplexPropertyService_SFI_2", "bos-designer-ai"), String.valueOf(i + 1)));
                    }
                    // HashSet.add returns false for a name already seen, so only an exact,
                    // case-sensitive repeat fails; "name" and "Name" both pass.
                    if (!seen.add(fieldName)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString(
                                "FieldName '%1$s' 重复。",
                                "ComplexPropertyService_SFI_3", "bos-designer-ai"), fieldName));
                    }
                    SearchItem si = new SearchItem();
                    si.setFieldName(fieldName);
                    // FieldCaption is optional. When it is absent the SearchItem keeps the caption
                    // its constructor gives it, and when it is present its value is wrapped in a
                    // LocaleString.
                    if (item.containsKey("FieldCaption")) {
                        si.setFieldCaption(new LocaleString(toStr(item.get("FieldCaption"))));
                    }
                    searchItems.add(si);
                }
            }
            searchAp.setSearchFieldItems(searchItems);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。",
                    "ComplexPropertyService_11", "bos-designer-ai"),
                    "SearchFieldItems", e.getMessage()));
        }
    }

    // ======================== 7. TabLayout ========================

    /**
     * 设置单据表单页签排版设置。
     *
     * <p>该属性挂在 FormMetadata 的 RootAp 上,因此走 {@code loadCtx} + 手动
     * {@code MetaPropertyService.saveMetadata},与 {@link #setListUserOption} 风格一致。</p>
     *
     * <p>{@code tabLayoutData} = {Enabled, SplitPos, TabLayoutItems:[{PanelKey,Group,Order}]},
     * 只处理传入的键。传 null/空 Map 表示清空该属性。</p>
     *
     * <p>校验: SplitPos 非空时须为合法分割位置; TabLayoutItems 为列表时不可为空列表。</p>
     *
     * @param formNumber    表单标识
     * @param tabLayoutData 页签排版数据;null/空 Map 表示清空
     * @return {@link PropertyResult}
     */
    public static PropertyResult setTabLayout(String formNumber, Map<String, Object> tabLayoutData) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }

            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "表单元数据rootAp为空。", "ComplexPropertyService_FV_1", "bos-designer-ai"));
            }

            // null/空 Map 视为清空
            if (tabLayoutData == null || tabLayoutData.isEmpty()) {
                // An empty map clears the whole setting and saves, so an empty map cannot be used
                // to mean "change nothing".
                rootAp.setTabLayout(null);
                return MetaPropertyService.saveMetadata(ctx);
            }

            // 在现有设置上修改,不存在时新建
            TabLayout tabLayout = rootAp.getTabLayout();
            if (tabLayout == null) {
                tabLayout = new TabLayout();
            }

            if (tabLayoutData.containsKey("Enabled")) {
                tabLayout.setEnabled(toBool(tabLayoutData.get("Enabled")));
            }

            if (tabLayoutData.containsKey("SplitPos")) {
                String splitPosStr = toStr(tabLayoutData.get("SplitPos"));
                // A blank SplitPos skips validation and is written as given, while a non-blank one
                // must pass isValidSplitPos. On failure nothing is saved, though Enabled may
                // already have changed on the in-memory object.
                if (StringUtils.isNotBlank(splitPosStr) && !isValidSplitPos(splitPosStr)) {
                    return PropertyResult.fail(ResManager.loadKDString(
                            "分割位置取值范围1~2000px或1~100%。",
                            "ComplexPropertyService_TL_0", "bos-designer-ai"));
                }
                tabLayout.setSplitPos(splitPosStr);
            }

            if (tabLayoutData.containsKey("TabLayoutItems")) {
                Object itemsObj = tabLayoutData.get("TabLayoutItems");
                // A TabLayoutItems value that is not a List, null included, is ignored without
                // error, and the stored items stay as they were.
                if (itemsObj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> itemMaps = (List<Map<String, Object>>) itemsObj;
                    // An explicit empty list is refused rather than treated as clearing the tabs.
                    if (itemMaps.isEmpty()) {
                        return PropertyResult.fail(ResManager.loadKDString(
                                "页签数据不能为空。", "ComplexPropertyService_TL_1", "bos-designer-ai"));
                    }
                    // The new list replaces the old one as a whole. Items are rebuilt from the
                    // maps, so earlier PanelKey, Group or Order values are not merged in.
                    List<TabLayoutItem> layoutItems = new ArrayList<TabLayoutItem>(itemMaps.size());
                    for (Map<String, Object> m : itemMaps) {
                        TabLayoutItem item = new TabLayoutItem();
                        // Each of PanelKey, Group and Order is set only when present, and Group
                        // and Order go through toInt.
                        if (m.containsKey("PanelKey")) {
                            item.setPanelKey(toStr(m.get("PanelKey")));
                        }
                        if (m.containsKey("Group")) {
                            item.setGroup(toInt(m.get("Group")));
                        }
                        if (m.containsKey("Order")) {
                            item.setOrder(toInt(m.get("Order")));
                        }
                        layoutItems.add(item);
                    }
                    tabLayout.setTabLayoutItems(layoutItems);
                }
            }

            // The assignment is needed when the TabLayout was newly created above; for an existing
            // one it sets the same object again.
            rootAp.setTabLayout(tabLayout);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。",
                    "ComplexPropertyService_11", "bos-designer-ai"), "TabLayout", e.getMessage()));
        }
    }

    // ======================== 8. CtLinkSet ========================

    /**
     * 设置单据跟踪配置。
     *
     * <p>该属性的值对象是 CtLinkSet,包含 CtTrackerTable、LkTrackerTable、CtWbSnapTable、
     * Items 列表、Plugins 列表和 ConvRulePlugIns 列表;只处理传入的键。</p>
     *
     * @param formNumber    表单标识
     * @param ctLinkSetData CtLinkSet 数据 Map,可包含以下键:
     *                      <ul>
     *                        <li>CtTrackerTable(String)</li>
     *                        <li>LkTrackerTable(String)</li>
     *                        <li>CtWbSnapTable(String)</li>
     *                        <li>Items(List&lt;Map&gt;),每项可包含 CtParentEntityId、CtLinkEntityKey、
     *                            CtTableName、CtCtrlFldIds(缺省为空字符串)</li>
     *                        <li>Plugins(List&lt;Map&gt;)</li>
     *                        <li>ConvRulePlugIns(List&lt;Map&gt;)</li>
     *                      </ul>
     * @return PropertyResult
     */
    @SuppressWarnings("unchecked")
    public static PropertyResult setCtLinkSet(String formNumber, Map<String, Object> ctLinkSetData) {
        // ctLinkSetData is read without a null check, so it must be a map. An empty map still
        // leaves an empty CtLinkSet on the entity.
        return withBillEntity(formNumber, "CtLinkSet", (ctx, billEntity) -> {
            // 获取或创建 CtLinkSet
            CtLinkSet ctLinkSet = billEntity.getCtLinkSet();
            // A missing CtLinkSet is created and attached before any key is read, so even a call
            // with no recognised keys leaves one on the bill entity.
            if (ctLinkSet == null) {
                ctLinkSet = new CtLinkSet();
                billEntity.setCtLinkSet(ctLinkSet);
            }

            // 设置基本字段
            if (ctLinkSetData.containsKey("CtTrackerTable")) {
                // Table names are written through toStr only for the keys present, and absent ones
                // stay unchanged.
                ctLinkSet.setCtTrackerTable(toStr(ctLinkSetData.get("CtTrackerTable")));
            }
            if (ctLinkSetData.containsKey("LkTrackerTable")) {
                ctLinkSet.setLkTrackerTable(toStr(ctLinkSetData.get("LkTrackerTable")));
            }
            if (ctLinkSetData.containsKey("CtWbSnapTable")) {
                ctLinkSet.setCtWbSnapTable(toStr(ctLinkSetData.get("CtWbSnapTable")));
            }

            // 设置 Items
            if (ctLinkSetData.containsKey("Items")) {
                // The Items value is cast unchecked, so it must be a list of maps. A value of
                // another type throws ClassCastException, and a null value throws at size().
                List<Map<String, Object>> itemMaps = (List<Map<String, Object>>) ctLinkSetData.get("Items");
                // The built list replaces the stored one completely, so sending Items with one
                // entry drops all earlier entries.
                List<CtLinkSetItem> items = new ArrayList<>(itemMaps.size());
                for (Map<String, Object> m : itemMaps) {
                    CtLinkSetItem item = new CtLinkSetItem();
                    if (m.containsKey("CtParentEntityId")) {
                        item.setCtParentEntityId(toStr(m.get("CtParentEntityId")));
                    }
                    if (m.containsKey("CtLinkEntityKey")) {
                        item.setCtLinkEntityKey(toStr(m.get("CtLinkEntityKey")));
                    }
                    if (m.containsKey("CtTableName")) {
                        item.setCtTableName(toStr(m.get("CtTableName")));
                    }
                    // CtCtrlFldIds 未传时写空串
                    item.setCtCtrlFldIds(m.containsKey("CtCtrlFldIds")
                            ? toStr(m.get("CtCtrlFldIds"))
                            : "");
                    items.add(item);
                }
                ctLinkSet.setItems(items);
            }

            // 设置 Plugins
            if (ctLinkSetData.containsKey("Plugins")) {
                // Plugins and ConvRulePlugIns both go through parsePlugins, and each replaces its
                // stored list only when its key is present.
                ctLinkSet.setPlugIns(parsePlugins((List<Map<String, Object>>) ctLinkSetData.get("Plugins")));
            }

            // 设置单据转换规则插件
            if (ctLinkSetData.containsKey("ConvRulePlugIns")) {
                ctLinkSet.setConvRulePlugIns(parsePlugins((List<Map<String, Object>>) ctLinkSetData.get("ConvRulePlugIns")));
            }

            // 返回 null 表示成功
            return null;
        });
    }

    // ======================== 9. ListFieldId ========================

    /**
     * 设置列表字段ID。
     *
     * @param formNumber  表单标识
     * @param elementKey  控件标识
     * @param listFieldId 列表字段ID
     * @return {@link PropertyResult}
     */
    public static PropertyResult setListFieldId(String formNumber, String elementKey, String listFieldId) {
        Map<String, Object> props = new HashMap<>();
        props.put("ListFieldId", listFieldId);
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    // ======================== 10. OperationKey ========================

    /**
     * 设置控件绑定的操作标识。
     *
     * @param formNumber 表单标识
     * @param elementKey 控件标识
     * @param operationKey 操作标识
     * @return {@link PropertyResult}
     */
    public static PropertyResult setOperationKey(String formNumber, String elementKey, String operationKey) {
        Map<String, Object> props = new HashMap<>();
        props.put("OperationKey", operationKey);
        return MetaPropertyService.setProperties(formNumber, elementKey, props);
    }

    /**
     * 设置字段控件的缺省值。
     *
     * <p>校验规则:
     * <ol>
     *   <li>字段为数值类型且 value 非空时,value 须为合法数值;</li>
     *   <li>字段类型缺少 setDefValue() 方法时拒绝。</li>
     * </ol>
     * 通过反射按 setDefValue 的参数类型转换 value 后写入。</p>
     *
     * @param formNumber 表单标识
     * @param elementKey 控件标识
     * @param value 缺省值（字符串形式）
     * @return {@link PropertyResult}
     */
    public static PropertyResult setDefValue(String formNumber, String elementKey, String value) {
        // The callback receives the field resolved from elementKey, and a non-null return is the
        // failure message.
        return withField(formNumber, elementKey, "DefValue", (ctx, field) -> {
            // 数值类型字段校验——非法数值拒绝
            if (field instanceof IntegerField ||
                field instanceof DecimalField ||
                field instanceof BigIntField ||
                field instanceof PriceField ||
                field instanceof QtyField ||
                field instanceof AmountField) {
                // Only the six numeric field types are checked, and only for a non-empty value. An
                // empty string skips the check and is later converted to that setter's empty
                // default.
                if (StringUtils.isNotEmpty(value)) {
                    // The pattern takes an optional sign, one or more digits, an optional fraction
                    // with digits on both sides of the point and an optional exponent; the second
                    // branch matches only the empty string. "-12.5e3" passes, while ".5" and "1."
                    // fail.
                    if (!Pattern.matches("(^[+-]?[\\d]+([\\.][\\d]+)?([Ee][+-]?[\\d]+)?$)|(^\\.{0}$)", value)) {
                        return ResManager.loadKDString("不符合规范，请填写正确的数值。",
                                "ComplexPropertyService_40", "bos-designer-ai");
                    }
                }
            }

            // 通过反射调用 setDefValue,方法不存在时返回错误
            try {
                // getMethods lists public methods, inherited ones included, so a setDefValue
                // declared on a superclass is found. The first one-argument match wins, and the
                // JDK gives no fixed order when several overloads exist.
                Method[] methods = field.getClass().getMethods();
                Method setter = null;
                for (Method m : methods) {
                    if ("setDefValue".equals(m.getName()) && m.getParameterCount() == 1) {
                        setter = m;
                        break;
                    }
                }
                if (setter == null) {
                    // Throwing here sends a missing setter to the catch below, which turns it into
                    // the unsupported-field message.
                    throw new NoSuchMethodException("setDefValue");
                }
                // 根据 setter 参数类型将 String 转为对应的数值/布尔类型
                Class<?> paramType = setter.getParameterTypes()[0];
                Object convertedValue;
                // The string is converted to the setter's parameter type. Empty input maps to null
                // for BigDecimal, 0 for int and long, 0.0 for double and false for boolean.
                if (paramType == String.class) {
                    convertedValue = value;
                } else if (paramType == BigDecimal.class) {
                    try {
                        // A value that passes the pattern can still fail a narrower parser. With
                        // an int setter, "1.5" makes Integer.parseInt throw NumberFormatException,
                        // and only this BigDecimal branch catches that exception here.
                        convertedValue = StringUtils.isEmpty(value) ? null : new BigDecimal(value);
                    } catch (NumberFormatException e) {
                        return ResManager.loadKDString("不符合规范，请填写正确的数值。",
                                "ComplexPropertyService_40", "bos-designer-ai");
                    }
                } else if (paramType == int.class || paramType == Integer.class) {
                    convertedValue = StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
                } else if (paramType == long.class || paramType == Long.class) {
                    convertedValue = StringUtils.isEmpty(value) ? 0L : Long.parseLong(value);
                } else if (paramType == double.class || paramType == Double.class) {
                    convertedValue = StringUtils.isEmpty(value) ? 0.0 : Double.parseDouble(value);
                } else if (paramType == boolean.class || paramType == Boolean.class) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, such as "1" or "yes", gives false.
                    convertedValue = StringUtils.isEmpty(value) ? false : Boolean.parseBoolean(value);
                } else {
                    // Any other parameter type gets the raw string, so for a setter taking some
                    // other type invoke throws IllegalArgumentException.
                    convertedValue = value;
                }
                // invoke unboxes the wrapper for primitive parameters, and a null value reaches a
                // String setter unchanged.
                setter.invoke(field, convertedValue);
                return null;
            } catch (NoSuchMethodException e) {
                return ResManager.loadKDString("该字段不支持设置缺省值。",
                        "ComplexPropertyService_41", "bos-designer-ai");
            }
        });
    }

    /**
     * 按字段 Class 查找允许的 fun 值集合。
     * 按映射顺序返回第一个 isAssignableFrom 匹配的条目。
     *
     * @param fieldClass 字段类型 Class
     * @return 允许的 fun 值集合，无匹配时返回 null
     */
    private static Set<String> findAllowedFuncTypes(Class<?> fieldClass) {
        // The iteration order of FIELD_ALLOWED_FUNC_TYPES decides the result. isAssignableFrom
        // also matches subclasses, so an entry for a base class such as Field would match every
        // field type and shadow narrower entries that come after it.
        for (Map.Entry<Class<?>, Set<String>> entry : FIELD_ALLOWED_FUNC_TYPES.entrySet()) {
            if (entry.getKey().isAssignableFrom(fieldClass)) {
                return entry.getValue();
            }
        }
        // Null means no entry's class is the given class or one of its supertypes.
        return null;
    }
}
