/*
 * Validates form-designer property values and writes them onto entity metadata: parameter-form
 * numbers (UserOption, BillTypePara, BillParameter), field Features, must-input conditions and
 * combo-box items. It also holds helpers that turn untyped maps and OrgField objects into
 * org-relation items. Each public setter passes a lambda to withMainEntity, withBillEntity or
 * withField; the lambda returns null on success or a localized error message. Parameter forms are
 * checked against bos_formmeta: the modeltype must match the one registered in
 * PARAM_FORM_MODEL_TYPE, and extension forms are refused. Replacing an existing parameter form
 * requires the old and new forms to share an inheritance chain. Combo items are filtered, checked
 * for duplicates and checked against extensibility locks before the whole list is replaced.
 */
package kd.bos.designer.property.setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.Features;
import kd.bos.entity.property.org.OrgRelationConfig;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemDirect;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.entity.property.org.OrgRelationItemType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 复杂属性设置服务。
 * <p>
 * 提供 EntityMetadata 级别的参数设置、BillEntity 级别的参数设置、
 * 字段级别的扩展属性设置（Features、MustInputCondition）、ComboField 级别的下拉选项设置、
 * org 关系项的构建等操作。
 */
public final class ComplexPropertyService {

    // ==================== 常量 ====================

    private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);

    // ==================== 配置 ====================

    /**
     * 参数属性名到参数表单 modeltype 的映射关系。
     * key 为属性名称，value 为该属性要求的表单模型类型。
     */
    private static final Map<String, String> PARAM_FORM_MODEL_TYPE;

    // ==================== Helper 方法 ====================

    /**
     * 从 OrgRelationItem（目标字段的 org key）和 OrgField（源字段的 relation）构建 OrgRelationConfig。
     */
    private static OrgRelationConfig buildConfigFromFieldRelation(OrgRelationItem fieldItem, OrgField sourceField) {
        // The target item supplies the relation type and the principal org, while the source
        // OrgField becomes the trustee, so both sides of the relation come from different inputs.
        OrgRelationConfig config = new OrgRelationConfig();
        config.setType(fieldItem.getType());
        config.setPrincipal(fieldItem.getOrg());
        config.setTrustee(buildRelationOrgFromField(sourceField));
        // direct 复制
        config.setDirect(fieldItem.getDirect());
        return config;
    }

    /**
     * 从 Map 构建 OrgRelationItemType。
     */
    private static OrgRelationItemType buildRelationType(Map<String, Object> typeMap) {
        OrgRelationItemType t = new OrgRelationItemType();
        // The map keys are capitalized (Number, Name, Totype and so on), so lower-case keys from
        // another source would not be read.
        t.setNumber(toStr(typeMap.get("Number")));
        t.setName(toStr(typeMap.get("Name")));
        t.setTotype(toStr(typeMap.get("Totype")));
        t.setTotypename(toStr(typeMap.get("Totypename")));
        t.setFromtype(toStr(typeMap.get("Fromtype")));
        t.setFromtypename(toStr(typeMap.get("Fromtypename")));
        return t;
    }

    /**
     * 从 Map 构建 OrgRelationItemOrg。
     */
    private static OrgRelationItemOrg buildRelationOrg(Map<String, Object> orgMap) {
        OrgRelationItemOrg o = new OrgRelationItemOrg();
        o.setId(toStr(orgMap.get("Id")));
        o.setName(toStr(orgMap.get("Name")));
        o.setNumber(toStr(orgMap.get("Number")));
        // The type is always fixed to "OrgField", whatever the map holds, which matches what
        // buildRelationOrgFromField produces.
        o.setType("OrgField");
        return o;
    }

    /**
     * 从 OrgField 构建 OrgRelationItemOrg（trustee 字段侧）。
     */
    private static OrgRelationItemOrg buildRelationOrgFromField(OrgField field) {
        OrgRelationItemOrg o = new OrgRelationItemOrg();
        o.setId(field.getId());
        // A null LocaleString name becomes an empty string rather than null. The number slot takes
        // the field's key, not a separate number.
        o.setName(field.getName() != null ? field.getName().toString() : "");
        o.setNumber(field.getKey());
        o.setType("OrgField");
        return o;
    }

    /**
     * 从 Map 构建 OrgRelationItemDirect。
     */
    private static OrgRelationItemDirect buildRelationDirect(Map<String, Object> directMap) {
        OrgRelationItemDirect d = new OrgRelationItemDirect();
        // Index and Display are both stored as strings through toStr, even when the map holds
        // numbers.
        d.setIndex(toStr(directMap.get("Index")));
        d.setDisplay(toStr(directMap.get("Display")));
        return d;
    }

    /**
     * 列出指定类型的参数表单（排除扩展单，type=2）。
     *
     * @param propertyName 属性名称（UserOption、BillParameter）
     * @return 参数表单列表
     */
    public static List<Map<String, Object>> listParameterForms(String propertyName) {
        // An unregistered property name returns an empty list without running any query.
        final String expectedModelType = PARAM_FORM_MODEL_TYPE.get(propertyName);
        if (expectedModelType == null) {
            return Collections.emptyList();
        }

        // 查询 bos_formmeta，过滤 modeltype 和 type
        QFilter modelTypeFilter = new QFilter("modeltype", "=", expectedModelType);
        // The type column is compared as the string "2". Extension forms are hidden from the list
        // and are also refused later by validateParameterForm.
        QFilter notExtFilter = new QFilter("type", "!=", "2"); // 非扩展单

        DynamicObjectCollection data = QueryServiceHelper.query(
                "bos_formmeta",
                "id,number,name,modeltype",
                new QFilter[]{modelTypeFilter, notExtFilter}
        );

        // 构建结果列表
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject obj : data) {
            // Each result map carries exactly three keys: number, name and modelType.
            Map<String, Object> item = new HashMap<>(4);
            item.put("number", obj.getString("number"));
            String name = obj.getString("name");
            String number = obj.getString("number");
            // A blank name falls back to the number, so every entry still has a display label.
            item.put("name", StringUtils.isNotBlank(name) ? name : number);
            item.put("modelType", obj.getString("modeltype"));
            result.add(item);
        }

        return result;
    }

    /**
     * 设置实体的 UserOption（用户选项表单）。
     * <p>
     * 空字符串或 null = 清空该属性。
     *
     * @param formNumber          表单编码
     * @param userOptionFormNumber 用户选项表单编码
     * @return PropertyResult
     */
    public static PropertyResult setUserOption(String formNumber, String userOptionFormNumber) {
        // The lambda's contract is that null means the change succeeded and a string is an error
        // message to report.
        return withMainEntity(formNumber, "UserOption", (ctx, mainEntity) -> {
            // 空值 → 清空
            if (StringUtils.isBlank(userOptionFormNumber)) {
                mainEntity.setUserOption(null);
                return null;
            }
            // 校验参数表单
            String err = validateParameterForm(userOptionFormNumber, "UserOption", mainEntity.getUserOption());
            if (err != null) {
                return err;
            }
            mainEntity.setUserOption(userOptionFormNumber);
            return null;
        });
    }

    /**
     * 设置单据的 BillTypePara（单据类型参数表单）。
     * <p>
     * BaseEntity 不支持此参数。空字符串或 null = 清空该属性。
     *
     * @param formNumber               表单编码
     * @param billTypeParaFormNumber    单据类型参数表单编码
     * @return PropertyResult
     */
    public static PropertyResult setBillTypePara(String formNumber, String billTypeParaFormNumber) {
        return withBillEntity(formNumber, "BillTypePara", (ctx, billEntity) -> {
            // 前置校验：BaseEntity 不适用
            if (billEntity instanceof BaseEntity) {
                return ResManager.loadKDString("BillTypePara（单据类型参数）仅适用于单据实体（BillEntity），不适用于基础资料实体（BaseEntity）。",
                        "ComplexPropertyService_PFS_5", "bos-designer-ai", new Object[0]);
            }
            // 空值 → 清空
            if (StringUtils.isBlank(billTypeParaFormNumber)) {
                billEntity.setBillTypePara(null);
                return null;
            }
            // 校验参数表单
            String err = validateParameterForm(billTypeParaFormNumber, "BillTypePara", billEntity.getBillTypePara());
            if (err != null) {
                return err;
            }
            billEntity.setBillTypePara(billTypeParaFormNumber);
            return null;
        });
    }

    /**
     * 设置单据的 BillParameter（业务规则表单）。
     * <p>
     * 空字符串或 null = 清空该属性。
     *
     * @param formNumber                业务实体表单编码
     * @param billParameterFormNumber   业务规则表单编码
     * @return PropertyResult
     */
    public static PropertyResult setBillParameter(String formNumber, String billParameterFormNumber) {
        return withBillEntity(formNumber, "BillParameter", (ctx, billEntity) -> {
            // 空值 → 清空
            if (StringUtils.isBlank(billParameterFormNumber)) {
                billEntity.setBillParameter(null);
                return null;
            }
            // 校验参数表单
            String err = validateParameterForm(billParameterFormNumber, "BillParameter", billEntity.getBillParameter());
            if (err != null) {
                return err;
            }
            billEntity.setBillParameter(billParameterFormNumber);
            return null;
        });
    }

    /**
     * 校验参数表单有效性。
     * <p>
     * 包含以下检查：
     * <ul>
     *   <li>属性名是否在映射表中存在</li>
     *   <li>表单是否存在于 bos_formmeta</li>
     *   <li>modeltype 是否匹配预期类型</li>
     *   <li>是否为扩展单（type=2，不允许）</li>
     *   <li>如果已有值，是否为继承关系（非继承关系返回错误）</li>
     * </ul>
     *
     * @param paramFormNumber 参数表单编码
     * @param propertyName    属性名称（UserOption、BillParameter）
     * @param currentValue    当前属性值（用于重复设置检查）
     * @return null 表示校验通过，否则返回错误消息
     */
    private static String validateParameterForm(String paramFormNumber, String propertyName, String currentValue) {
        // ① 检查属性名是否已注册
        final String expectedModelType = PARAM_FORM_MODEL_TYPE.get(propertyName);
        // Only property names registered in the map are accepted; any other name fails here before
        // any query runs.
        if (expectedModelType == null) {
            return String.format(ResManager.loadKDString("不支持的参数属性类型: %1$s。",
                    "ComplexPropertyService_PFS_0", "bos-designer-ai", new Object[0]), propertyName);
        }

        // ② 基础品控：检查表单是否存在
        QFilter numberFilter = new QFilter("number", "=", paramFormNumber);
        // The lookup is by number alone; modeltype, type and inheritpath are read from the
        // returned row in the checks that follow.
        DynamicObject formMeta = QueryServiceHelper.queryOne(
                "bos_formmeta",
                "id,number,modeltype,type,inheritpath",
                new QFilter[]{numberFilter}
        );

        if (formMeta == null) {
            return String.format(ResManager.loadKDString("参数表单不存在: %1$s。",
                    "ComplexPropertyService_PFS_1", "bos-designer-ai", new Object[0]), paramFormNumber);
        }

        // ③ 检查 modeltype 是否匹配
        String actualModelType = formMeta.getString("modeltype");
        if (!expectedModelType.equals(actualModelType)) {
            return String.format(ResManager.loadKDString("参数表单 '%1$s' 的模型类型为 '%2$s'，不匹配 %3$s 所需的 '%4$s'。",
                    "ComplexPropertyService_PFS_2", "bos-designer-ai", new Object[0]),
                    paramFormNumber, actualModelType, propertyName, expectedModelType);
        }

        // ④ 检查是否为扩展单（type=2，不允许）
        String formType = formMeta.getString("type");
        // A form can match the expected modeltype and still be refused here if it is an extension
        // form.
        if ("2".equals(formType)) {
            return String.format(ResManager.loadKDString("参数表单 '%1$s' 是扩展单（type=2），不允许选择。",
                    "ComplexPropertyService_PFS_3", "bos-designer-ai", new Object[0]), paramFormNumber);
        }

        // ⑤ 重复设置检查：如果已有值且与新值不同，检查继承关系
        if (StringUtils.isNotBlank(currentValue) && !currentValue.equals(paramFormNumber)) {
            String err = checkParameterFormInheritance(currentValue, paramFormNumber);
            if (err != null) {
                return err;
            }
        }

        return null;
    }

    /**
     * 检查参数表单是否为继承关系。
     * <p>
     * 两个表单的继承路径中，较长者须以较短者开头（任一方向的继承均可）。
     *
     * @param currentNumber 当前配置的表单编码
     * @param newNumber     新选择的表单编码
     * @return null 表示校验通过（是继承关系），否则返回错误消息
     */
    private static String checkParameterFormInheritance(String currentNumber, String newNumber) {
        // Both numbers are fetched in a single IN query, so the order of the returned rows is not
        // guaranteed.
        List<String> numbers = new ArrayList<>(2);
        numbers.add(newNumber);
        numbers.add(currentNumber);

        QFilter qFilter = new QFilter("number", "in", numbers);
        DynamicObjectCollection data = QueryServiceHelper.query(
                "bos_formmeta",
                "id,number,inheritpath",
                new QFilter[]{qFilter}
        );

        // Any count other than two, such as one form having been deleted, lets the change pass
        // without an inheritance check.
        if (data.size() != 2) {
            // 查询结果不足两条（新表单或原表单已不存在），跳过继承检查
            return null;
        }

        // 构建完整继承路径列表
        List<String> inheritPaths = new ArrayList<>(2);
        for (DynamicObject obj : data) {
            String id = obj.getString("id");
            String inheritPath = obj.getString("inheritpath");
            if (StringUtils.isNotBlank(inheritPath)) {
                // The full path is the ancestor ids plus the form's own id, so a parent's full
                // path is a prefix of its child's. Example: a parent with id A and an empty
                // inheritpath gives "A"; a child with inheritpath "A" and id B gives "A,B".
                inheritPaths.add(inheritPath + "," + id);
            } else {
                inheritPaths.add(id);
            }
        }

        // This can only differ from two if the row count changed, since every row adds exactly one
        // path; it stays as a guard.
        if (inheritPaths.size() != 2) {
            return null;
        }

        String path1 = inheritPaths.get(0);
        String path2 = inheritPaths.get(1);

        // 判断继承关系：较长路径以较短路径开头（较短路径是父继承关系）
        boolean isInherited = path1.length() > path2.length()
                ? path1.startsWith(path2)
                : path2.startsWith(path1);

        if (!isInherited) {
            return String.format(ResManager.loadKDString("选择参数需要和原先配置参数（%1$s）是继承关系。",
                    "ComplexPropertyService_PFS_4", "bos-designer-ai", new Object[0]), currentNumber);
        }

        return null;
    }

    // ==================== 字段扩展属性 ====================

    /**
     * 设置字段的扩展属性（Features）。
     * <p>
     * 支持：Copyable、Importable、Exportable、BulkEditable、MultiFillable、
     * SeriesNewTote、ConvertTote、AllowVoucher、F7BatchFill。
     *
     * @param formNumber 表单编码
     * @param elementKey 字段 key
     * @param props      要设置的扩展属性（仅包含需要设置的字段，自动保留未指定的已有属性）
     * @return PropertyResult
     */
    public static PropertyResult setFeatures(String formNumber, String elementKey, Map<String, Object> props) {
        return withField(formNumber, elementKey, "Features", (ctx, field) -> {
            // Features is created and attached on first use, so later writes always have a target
            // object.
            Features f = field.getFeatures();
            if (f == null) {
                f = new Features();
                field.setFeatures(f);
            }
            // Only keys present in props are applied; absent keys keep their previous values. A
            // key that is present with a null value is still passed to toBool.
            if (props.containsKey("Copyable")) {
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
                // The input key "AllowVoucher" maps onto the setter spelled setAllowvoucher.
                f.setAllowvoucher(toBool(props.get("AllowVoucher")));
            }
            if (props.containsKey("F7BatchFill")) {
                f.setF7BatchFill(toBool(props.get("F7BatchFill")));
            }
            return null;
        });
    }

    // ==================== 条件必录 ====================

    /**
     * 设置字段的条件必录。
     *
     * @param formNumber  表单编码
     * @param elementKey  字段 key
     * @param condition   条件配置
     * @return PropertyResult
     */
    public static PropertyResult setMustInputCondition(String formNumber, String elementKey, Map<String, Object> condition) {
        return withField(formNumber, elementKey, "MustInputCondition", (ctx, field) -> {
            // The condition map is stored as given, with no validation of its contents.
            field.setMustInputCondition(condition);
            return null;
        });
    }

    // ==================== ComboField.Items ====================

    /**
     * 设置 ComboField 的选项列表。
     * <p>
     * 支持：value、caption（LocaleString 多语言值）、seq、imageKey、itemVisible（5 个字段）。
     * 始终是全量覆盖；包含重复校验与可扩展性锁校验。
     *
     * @param formNumber  表单编码
     * @param elementKey  字段 key
     * @param items       选项列表，每个元素含 value、caption(LocaleString)、seq、imageKey、itemVisible
     * @return PropertyResult
     */
    public static PropertyResult setComboItems(String formNumber, String elementKey, List<Map<String, Object>> items) {
        return withField(formNumber, elementKey, "Items", (ctx, field) -> {
            // 类型校验
            if (!(field instanceof ComboField)) {
                // A field of any other type returns this message and is left unchanged.
                return ResManager.loadKDString("该字段不是下拉列表类型，无法设置选项。",
                        "ComplexPropertyService_CI_0", "bos-designer-ai", new Object[0]);
            }
            ComboField comboField = (ComboField) field;
            // A null list is treated as empty. Unless a lock check refuses it, an empty list
            // removes all options.
            List<Map<String, Object>> inputItems = items != null ? items : Collections.emptyList();

            // 过滤空行
            List<Map<String, Object>> effectiveItems = new ArrayList<>(inputItems.size());
            for (Map<String, Object> m : inputItems) {
                String val = toStr(m.get("value"));
                String cap = toStr(m.getOrDefault("caption", ""));
                String img = toStr(m.getOrDefault("imageKey", ""));
                // A row is kept if value, caption or imageKey is non-blank. A row with only seq or
                // itemVisible is dropped.
                if (StringUtils.isNotBlank(val) || StringUtils.isNotBlank(cap) || StringUtils.isNotBlank(img)) {
                    effectiveItems.add(m);
                }
            }

            // 重复校验：检查 value 重复
            Map<String, List<Integer>> valueToRows = new LinkedHashMap<>();
            // Row numbers are 1-based positions in the filtered list. If blank rows came earlier
            // in the input, the reported rows are lower than the input positions.
            for (int i = 0; i < effectiveItems.size(); i++) {
                String val = toStr(effectiveItems.get(i).get("value"));
                // LinkedHashMap keeps the order in which values first appear. Example: the values
                // a, b, a give a → [1, 3], which produces "第 1、3 行下拉值重复。".
                valueToRows.computeIfAbsent(val, k -> new ArrayList<>()).add(i + 1);
            }
            StringBuilder dupTips = new StringBuilder();
            for (Map.Entry<String, List<Integer>> entry : valueToRows.entrySet()) {
                if (entry.getValue().size() > 1) {
                    StringBuilder rows = new StringBuilder();
                    for (Integer row : entry.getValue()) {
                        rows.append(row).append("、");
                    }
                    dupTips.append(String.format(
                            ResManager.loadKDString("第 %1$s 行下拉值重复",
                                    "ComplexPropertyService_CI_1", "bos-designer-ai", new Object[0]),
                            rows.substring(0, rows.length() - 1)))
                            .append("；");
                }
            }
            if (dupTips.length() > 0) {
                // The last "；" separator is swapped for "。" so the combined message ends as a
                // sentence.
                dupTips.replace(dupTips.length() - 1, dupTips.length(), "。");
                return dupTips.toString();
            }

            // 可扩展性锁校验
            List<ComboItem> existingItems = comboField.getItems();
            try {
                // The lock check needs entity metadata; without it, items are overwritten with no
                // lock check.
                EntityMetadata entityMetadata = ctx.entityMetadata;
                if (entityMetadata != null) {
                    String fieldIsv = field.getIsv();
                    List<String> isvList = DesignerUtils.ISV_LIST;
                    // The lock applies only when the field belongs to an ISV in ISV_LIST and that
                    // ISV differs from the one saving the metadata. A field owned by the current
                    // ISV is never lock-checked.
                    if (isvList.contains(fieldIsv) && !StringUtils.equals(fieldIsv, entityMetadata.getIsv())) {
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(
                                entityMetadata, "Field", entityMetadata.getModelType(),
                                field.getId(), "Items");
                        // The lock mode decides strictness: lock forbids adding options,
                        // speciallock allows it, and any other lock type skips the check.
                        if (ExtLockTypeEnum.lock.equals(lockType)) {
                            String lockErr = checkComboItemsLock(existingItems, effectiveItems, isvList,
                                    entityMetadata.getIsv(), true);
                            if (lockErr != null) {
                                return lockErr;
                            }
                        } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                            String lockErr = checkComboItemsLock(existingItems, effectiveItems, isvList,
                                    entityMetadata.getIsv(), false);
                            if (lockErr != null) {
                                return lockErr;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception during the lock check is logged at debug level, and the overwrite
                // below still runs.
                logger.debug("Failed to check ComboItems extensibility lock, skipping: {}", ex.getMessage());
            }

            // 全量覆盖
            List<ComboItem> comboItems = new ArrayList<>(effectiveItems.size());
            for (int i = 0; i < effectiveItems.size(); i++) {
                Map<String, Object> m = effectiveItems.get(i);
                ComboItem item = new ComboItem();
                item.setValue(toStr(m.get("value")));
                item.setCaption(new LocaleString(toStr(m.getOrDefault("caption", ""))));
                // Without seq, the order is the 0-based position in the filtered list. Example:
                // the third kept row gets 2.
                item.setSeq(m.containsKey("seq") ? toInt(m.get("seq")) : i);
                // imageKey and itemVisible are set only when their keys are present; otherwise the
                // ComboItem keeps its own default.
                if (m.containsKey("imageKey")) {
                    item.setImageKey(toStr(m.get("imageKey")));
                }
                if (m.containsKey("itemVisible")) {
                    item.setItemVisible(toBool(m.get("itemVisible")));
                }
                comboItems.add(item);
            }
            comboField.setItems(comboItems);
            return null;
        });
    }

    /**
     * 检查 ComboField.Items 的可扩展性锁规则。
     * <p>
     * lock 模式（strictLock=true）：不允许删除被 ISV 锁定的旧选项，也不允许新增选项。
     * speciallock 模式（strictLock=false）：不允许删除被 ISV 锁定的旧选项，允许新增。
     * 两者都检查：被锁定选项的相对排序不可调整。
     *
     * @param existingItems 已保存的旧选项列表
     * @param newItems      新的选项列表（每项含 value、caption 等）
     * @param isvList       ISV 标识列表
     * @param currentIsv    当前保存方 ISV 标识
     * @param strictLock    是否为 lock 模式（strictLock=true 禁止新增，speciallock 允许新增）
     * @return null 表示校验通过，否则返回错误消息
     */
    private static String checkComboItemsLock(
            List<ComboItem> existingItems,
            List<Map<String, Object>> newItems,
            List<String> isvList,
            String currentIsv,
            boolean strictLock) {
        // With no existing options nothing can be locked, which also covers adding options to a
        // field that has none.
        if (existingItems == null || existingItems.isEmpty()) {
            return null;
        }

        // 找出旧选项中被其他 ISV 锁定的项目（按 value 匹配）
        List<String> lockedValues = new ArrayList<>();
        for (ComboItem ci : existingItems) {
            String ciIsv = ci.getIsv();
            // An option is locked when it is owned by a listed ISV other than the one saving. Its
            // position in lockedValues follows the old order, which the ordering check below
            // relies on.
            if (isvList.contains(ciIsv) && !StringUtils.equals(ciIsv, currentIsv)) {
                lockedValues.add(ci.getValue());
            }
        }
        if (lockedValues.isEmpty()) {
            return null;
        }

        // 收集新选项的 value 列表
        List<String> newValues = new ArrayList<>(newItems.size());
        for (Map<String, Object> m : newItems) {
            newValues.add(toStr(m.get("value")));
        }

        // 检查：被锁定的旧选项必须保留（不能被删除）
        for (String lockedVal : lockedValues) {
            // The checks run in this order: deletion first, then additions, then order. The first
            // failure is returned, so only one lock error is reported at a time.
            if (!newValues.contains(lockedVal)) {
                String modeName = strictLock ? "lock" : "speciallock";
                return String.format(
                        ResManager.loadKDString("选项（value: %1$s）因可扩展性锁定（%2$s）无法删除。",
                                "ComplexPropertyService_CI_2", "bos-designer-ai", new Object[0]),
                        lockedVal, modeName);
            }
        }

        // strictLock（lock 模式）：不允许新增选项
        if (strictLock) {
            // In strict mode, every new value must match some old option, locked or not; an
            // unlocked old value may still be removed.
            for (String newVal : newValues) {
                boolean existsInOld = false;
                for (ComboItem ci : existingItems) {
                    if (StringUtils.equals(ci.getValue(), newVal)) {
                        existsInOld = true;
                        break;
                    }
                }
                if (!existsInOld) {
                    return ResManager.loadKDString("可扩展性锁定（lock）模式下不允许新增选项。",
                            "ComplexPropertyService_CI_4", "bos-designer-ai", new Object[0]);
                }
            }
        }

        // 检查被锁定选项的相对排序不可调整
        List<String> newLockedOrder = new ArrayList<>();
        // The locked values are taken out of the new list in their new order. Duplicates were
        // already refused, so each locked value appears at most once.
        for (String val : newValues) {
            if (lockedValues.contains(val)) {
                newLockedOrder.add(val);
            }
        }
        // Example: locked [x, y] against new values [y, a, x] gives [y, x], which does not match
        // and is refused. Unlocked options may move freely around the locked ones.
        if (!newLockedOrder.equals(lockedValues)) {
            return ResManager.loadKDString("被锁定的选项相对顺序不可调整。",
                    "ComplexPropertyService_CI_3", "bos-designer-ai", new Object[0]);
        }

        return null;
    }

}
