/*
 * Applies composite designer property changes to form metadata. Each public setter hands a
 * callback to a template method, which loads the form's metadata context, checks that the form is
 * editable, finds the target (main entity, bill entity, field, entity, root FormAp or control),
 * runs the callback and then saves. A callback that returns a localized message fails the call and
 * nothing is saved. A null return leads to MetaPropertyService.saveMetadata, whose result is
 * returned. Any exception from loading, the callback or saving is caught and becomes a failed
 * PropertyResult that names the property. Static helpers convert loosely typed map values,
 * validate split positions and layout references, and check extensibility locks on network-control
 * operations.
 */
package kd.bos.designer.property.setting;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.fielddefvalue.DefValueDesign;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.orm.query.QFilter;

/**
 * 复合属性服务，处理需要执行业务逻辑的复合属性设置。
 */
public final class ComplexPropertyService {
    /**
     * Shared logger; checkNetworkControlLock uses it to record a failure that it then swallows.
     */
    private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);

    // ──────────── 复合属性：默认值配置 ────────────

    public static PropertyResult setDefValueDesign(String formNumber, String elementKey, Map<String, Object> defValueDesignData) {
        // The setter is looked up by reflection on the field's runtime class. Any Field subtype
        // can be passed, and a type without a public setDefValueDesign(DefValueDesign) gets a "not
        // supported" message instead of an exception.
        return withField(formNumber, elementKey, "DefValueDesign", (ctx, field) -> {
            Class<?> fieldClass = field.getClass();
            Method setDefValueDesignMethod;
            try {
                setDefValueDesignMethod = fieldClass.getMethod("setDefValueDesign", DefValueDesign.class);
            } catch (NoSuchMethodException e) {
                return ResManager.loadKDString("该字段不支持设置缺省值设计。", "ComplexPropertyService_16",
                        "bos-designer-ai");
            }
            // toStr turns a null FuncType into "", which isBlank treats as blank. So a missing,
            // null or blank FuncType, or an empty map, clears the design instead of failing.
            String funcType = defValueDesignData.containsKey("FuncType") ? toStr(defValueDesignData.get("FuncType")) : null;
            if (defValueDesignData.isEmpty() || StringUtils.isBlank(funcType)) {
                // The cast makes invoke receive one null argument rather than a null varargs
                // array. Without it the call would have zero arguments and fail on argument count.
                setDefValueDesignMethod.invoke(field, (DefValueDesign) null);
                return null;
            }

            // A null set means the field class has no allowed function types at all. That case
            // gets its own message, separate from the "value not in set" message below.
            Set<String> allowedFuncTypes = findAllowedFuncTypes(fieldClass);
            if (allowedFuncTypes == null) {
                return String.format(ResManager.loadKDString("字段类型 %1$s 不支持缺省值设计。", "ComplexPropertyService_42",
                        "bos-designer-ai"), fieldClass.getSimpleName());
            }
            // For example, if funcType is "toDate" and the set holds only other names, the message
            // lists every allowed name joined by ", ".
            if (!allowedFuncTypes.contains(funcType)) {
                return String.format(ResManager.loadKDString("字段类型 %1$s 不支持函数类型 %2$s，允许的值: %3$s。",
                                "ComplexPropertyService_43", "bos-designer-ai"),
                        fieldClass.getSimpleName(), funcType, String.join(", ", allowedFuncTypes));
            }

            String funcParameter = defValueDesignData.containsKey("FuncParameter") ? toStr(defValueDesignData.get("FuncParameter")) : null;
            // Only toDate requires a parameter; the other allowed function types may be saved
            // without one.
            if ("toDate".equals(funcType) && StringUtils.isBlank(funcParameter)) {
                return ResManager.loadKDString("toDate 函数需要指定 FuncParameter（日期参数配置 JSON）。",
                        "ComplexPropertyService_44", "bos-designer-ai");
            }

            DefValueDesign defValueDesign = new DefValueDesign();
            defValueDesign.setFuncType(funcType);
            // A FuncParameter key that is present but null arrives here as "" through toStr and is
            // still set. Only an absent key leaves the parameter unset.
            if (funcParameter != null) {
                defValueDesign.setFuncParameter(funcParameter);
            }
            // The new design replaces whatever the field held. Returning null lets withField
            // persist the change.
            setDefValueDesignMethod.invoke(field, defValueDesign);
            return null;
        });
    }

    /**
     * 控件属性设置回调，配合 {@link #withControl} 使用。
     */
    @FunctionalInterface
    interface ControlAction {
        /**
         * Return null to let the template save the metadata. A non-null message aborts with that
         * text and nothing is saved.
         */
        String execute(MetaPropertyService.MetaContext ctx, ControlAp<?> ctrl) throws Exception;
    }

    /**
     * FormAp 属性设置回调，配合 {@link #withFormAp} 使用。
     */
    @FunctionalInterface
    interface FormApAction {
        String execute(MetaPropertyService.MetaContext ctx, FormAp formAp) throws Exception;
    }

    /**
     * Callback for withEntity; it receives the entity whose key matched case-insensitively. A
     * non-null return fails the call without saving.
     */
    @FunctionalInterface
    interface EntityAction {
        String execute(MetaPropertyService.MetaContext ctx, Entity<?, ?> entity) throws Exception;
    }

    /**
     * Callback for withField. The field it receives comes from the context's entity metadata, so
     * changes made to it are what gets saved.
     */
    @FunctionalInterface
    interface FieldAction {
        String execute(MetaPropertyService.MetaContext ctx, Field<?> field) throws Exception;
    }

    /**
     * Callback for withBillEntity; it runs only after the main entity has been confirmed to be a
     * BillEntity.
     */
    @FunctionalInterface
    interface BillEntityAction {
        String execute(MetaPropertyService.MetaContext ctx, BillEntity billEntity) throws Exception;
    }

    /**
     * Callback for withMainEntity; it receives the root entity of the loaded entity metadata.
     */
    @FunctionalInterface
    interface MainEntityAction {
        String execute(MetaPropertyService.MetaContext ctx, MainEntity mainEntity) throws Exception;
    }

    /**
     * 基于内存 Map 的 IPageCache 简单实现。
     */
    private static class SimplePageCache implements IPageCache {
        /**
         * Only this map holds state. Expiry, big-object storage and saveChanges do nothing, so
         * entries live only as long as the instance.
         */
        private final Map<String, String> cache = new HashMap<>();

        @Override public String getPageId() { return null; }
        @Override public void put(String keyName, String name) { cache.put(keyName, name); }
        @Override public void put(Map<String, String> values) { cache.putAll(values); }
        @Override public String get(String keyName) { return cache.get(keyName); }
        @Override public void remove(String keyName) { cache.remove(keyName); }
        @Override public void expireAfter(int timeout) {}
        /**
         * Returns the backing map itself, so edits made by the caller change the cache directly.
         */
        @Override public Map<String, String> getAll() { return cache; }
        /**
         * Big objects are discarded, and getBigObject always returns null.
         */
        @Override public void putBigObject(String key, String name) {}
        @Override public String getBigObject(String key) { return null; }
        @Override public void removeBigObject(String keyName) {}
        @Override public void saveChanges() {}
        @Override public void batchRemove(List<String> keyNames) {}
    }

    // ──────────── 通用模板方法 ────────────

    private static PropertyResult withMainEntity(String formNumber, String propName, MainEntityAction action) {
        // The order is: load, check editability, check entity metadata, check main entity, run the
        // callback, save. Any step that fails returns before the metadata is saved.
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。",
                        "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            // checkEditable returns a message when the form cannot be edited. Any non-null result
            // stops the call before the callback can change anything.
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            if (ctx.entityMetadata == null) {
                return PropertyResult.fail(ResManager.loadKDString("实体元数据不存在。", "ComplexPropertyService_9",
                        "bos-designer-ai"));
            }
            MainEntity mainEntity = ctx.entityMetadata.getRootEntity();
            if (mainEntity == null) {
                return PropertyResult.fail(ResManager.loadKDString("主实体不存在。", "ComplexPropertyService_10",
                        "bos-designer-ai"));
            }
            // The callback changes the entity in place inside ctx. If it returns an error, those
            // in-memory changes are simply not saved.
            String actionErr = action.execute(ctx, mainEntity);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    private static PropertyResult withBillEntity(String formNumber, String propName, BillEntityAction action) {
        // Reuses withMainEntity, so a type mismatch is returned as a callback error. It goes
        // through the same fail path, and nothing is saved.
        return withMainEntity(formNumber, propName, (ctx, mainEntity) -> {
            if (!(mainEntity instanceof BillEntity)) {
                return String.format(ResManager.loadKDString("主实体不是单据实体，无法设置%1$s。", "ComplexPropertyService_12",
                        "bos-designer-ai"), propName);
            }
            return action.execute(ctx, (BillEntity) mainEntity);
        });
    }

    private static PropertyResult withField(String formNumber, String elementKey, String propName, FieldAction action) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8",
                        "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            if (ctx.entityMetadata == null) {
                return PropertyResult.fail(ResManager.loadKDString("实体元数据不存在。", "ComplexPropertyService_9",
                        "bos-designer-ai"));
            }
            // The field is taken from the context's entity metadata, so the callback changes the
            // same object that saveMetadata persists.
            Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
            if (field == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到字段: %1$s。", "ComplexPropertyService_13",
                        "bos-designer-ai"), elementKey));
            }
            String actionErr = action.execute(ctx, field);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    private static PropertyResult withEntity(String formNumber, String entityKey, String propName, EntityAction action) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8",
                        "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            if (ctx.entityMetadata == null) {
                return PropertyResult.fail(ResManager.loadKDString("实体元数据不存在。", "ComplexPropertyService_9",
                        "bos-designer-ai"));
            }
            // Linear scan over all entities with a case-insensitive key match; the first match
            // wins. A null entityKey throws here and is reported through the catch block.
            Entity<?, ?> target = null;
            for (Entity<?, ?> entity : ctx.entityMetadata.getEntitys()) {
                if (entityKey.equalsIgnoreCase(entity.getKey())) { target = entity; break; }
            }
            if (target == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到实体: %1$s。", "ComplexPropertyService_14",
                        "bos-designer-ai"), entityKey));
            }
            String actionErr = action.execute(ctx, target);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    // ──────────── FormAp 级模板方法 ────────────

    /**
     * 表单级 FormAp 属性设置模板方法。
     * 与 {@link #withMainEntity} 结构对称。
     */
    private static PropertyResult withFormAp(String formNumber, String propName, FormApAction action) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8",
                        "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            // Only form metadata is used here; unlike the entity templates, missing entity
            // metadata does not stop this path.
            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(ResManager.loadKDString("表单元数据rootAp为空。", "ComplexPropertyService_FormVar_1",
                        "bos-designer-ai"));
            }
            String actionErr = action.execute(ctx, rootAp);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    // ──────────── 控件级模板方法（ControlAp 查找） ────────────

    /**
     * 按控件 key 查找 {@code ControlAp<?>} 的属性设置模板方法。
     */
    private static PropertyResult withControl(String formNumber, String elementKey, String propName, ControlAction action) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8",
                        "bos-designer-ai"), formNumber));
            }
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);
            // withControl looks controls up in form metadata only, so this is its sole metadata
            // precondition after the editability check.
            if (ctx.formMetadata == null) {
                return PropertyResult.fail(ResManager.loadKDString("表单元数据不存在。",
                        "ComplexPropertyService_Ctrl_1", "bos-designer-ai"));
            }
            // The index is built on every call before the key lookup, so getItemByKey searches an
            // index made from the metadata just loaded.
            ctx.formMetadata.createIndex();
            ControlAp<?> control = ctx.formMetadata.getItemByKey(elementKey);
            if (control == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。",
                        "ComplexPropertyService_Ctrl_0", "bos-designer-ai"), elementKey));
            }
            String actionErr = action.execute(ctx, control);
            if (actionErr != null) return PropertyResult.fail(actionErr);
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11",
                    "bos-designer-ai"), propName, e.getMessage()));
        }
    }

    /**
     * 验证布局是否为允许引用的可选布局。
     * <p>可选布局需满足：同一主实体 basedatafield、id 不等于自身、
     * 模型类型匹配、不为扩展单、不为自身。</p>
     */
    private static String validateLayoutNumber(
            String layoutNumber,
            String masterId,
            String modelType) {
        // Each filter is one condition on the form design query; a layout counts as valid only if
        // a record meets all of them at once.
        QFilter[] filters = new QFilter[5];
        filters[0] = new QFilter("basedatafield", "=", masterId);
        filters[1] = new QFilter("id", "!=", masterId);
        filters[2] = new QFilter("modeltype", "=", modelType);
        filters[3] = new QFilter("type", "!=", "2");
        filters[4] = new QFilter("number", "=", layoutNumber);
        DesignerMetaDao designerMetaDao = new DesignerMetaDao();
        DynamicObject[] results = designerMetaDao.getFormDesignMeta("id,number", filters);
        // A null or empty result means no layout satisfies every filter. One or more matches count
        // as valid, and null is returned.
        if (results == null || results.length == 0) {
            return String.format(ResManager.loadKDString("布局编码 '%1$s' 不是有效的可选布局。"
                            + "请确认该布局属于同一主实体、模型类型匹配、非扩展单且非自身。",
                    "ComplexPropertyService_28", "bos-designer-ai"), layoutNumber);
        }
        return null;
    }

    // ──────────── 辅助方法 ────────────

    /** 将 LayoutType 映射到对应的 ModelType */
    private static String getModelTypeForLayoutType(String layoutType, EntityMetadata entityMetadata) {
        // Example: "pcbill" or "pclist" gives the entity's own model type. Any other value,
        // including null or a mobile layout type, gives "MobileBillFormModel".
        if ("pcbill".equals(layoutType) || "pclist".equals(layoutType)) {
            return entityMetadata.getModelType();
        }
        return "MobileBillFormModel";
    }

    /** 检查网络控制操作是否触发可扩展性锁定。如果触发锁定返回错误消息，否则返回 null。 */
    private static String checkNetworkControlLock(EntityMetadata entityMetadata, MainEntity mainEntity, Set<String> newOpKeys) {
        try {
            // Only metadata whose dev type is "2" is checked; every other dev type passes with no
            // lock check.
            if (!"2".equals(entityMetadata.getDevType())) return null;
            // The locks come from the parent's network-control list. If there is no parent
            // metadata or the list is empty, there is nothing to enforce.
            EntityMetadata parentMeta = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getParentId(), MetaCategory.Entity);
            if (parentMeta == null) return null;
            List<NetCtrlOperation> parentNetCtrl = parentMeta.getRootEntity().getNetworkControl();
            if (parentNetCtrl == null || parentNetCtrl.isEmpty()) return null;
            List<Operation> ops = mainEntity.getOperations();
            // Maps operation id to ISV, so each parent network-control entry can be matched by id
            // against this entity's operations.
            Map<String, String> opIsvMap = new HashMap<>(ops.size());
            for (Operation op : ops) opIsvMap.put(op.getId(), op.getIsv());
            List<String> isvList = DesignerUtils.ISV_LIST;
            List<String> violations = new ArrayList<>();
            for (NetCtrlOperation parentOp : parentNetCtrl) {
                String opId = parentOp.getId();
                String opIsv = opIsvMap.get(opId);
                // Only operations whose ISV is in DesignerUtils.ISV_LIST and differs from this
                // metadata's own ISV are checked for locks.
                if (isvList.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)) {
                    ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", entityMetadata.getModelType(), opId, "network");
                    if (ExtLockTypeEnum.lock.equals(lockType) || ExtLockTypeEnum.speciallock.equals(lockType)) {
                        // A locked operation is a violation only if the requested set drops its
                        // key. Example: if the parent locks "save" and "submit" and newOpKeys is
                        // {"save"}, the violations are ["submit"].
                        if (!newOpKeys.contains(parentOp.getOperationKey())) violations.add(parentOp.getOperationKey());
                    }
                }
            }
            if (violations.isEmpty()) return null;
            // Sorting keeps the message the same for the same input, whatever order the parent
            // list is in.
            violations.sort(String::compareTo);
            String lockedOps = violations.stream().collect(Collectors.joining(", "));
            return String.format(ResManager.loadKDString("以下操作因可扩展性锁定无法移除: [%1$s]", "ComplexPropertyService_27", "bos-designer-ai"), lockedOps);
        } catch (Exception ex) {
            logger.error("Failed to check NetworkControl extensibility lock, skipping: {}", ex.getMessage());
            return null;
        }
    }

    /** 将 Map 列表转换为 Plugin 列表。键名使用 PascalCase（如 ClassName, Enabled, Type, Description, FPK） */
    private static List<Plugin> parsePlugins(List<Map<String, Object>> pluginMaps) {
        // A null input list gives an empty list, never null; each map produces one Plugin, in
        // input order.
        if (pluginMaps == null) return new ArrayList<>(0);

        List<Plugin> plugins = new ArrayList<>(pluginMaps.size());
        for (Map<String, Object> m : pluginMaps) {
            Plugin p = new Plugin();
            if (m.containsKey("ClassName")) p.setClassName(toStr(m.get("ClassName")));
            // Enabled defaults to true only when the key is absent. A key that is present but null
            // goes through toBool and becomes false.
            p.setEnabled(m.containsKey("Enabled") ? toBool(m.get("Enabled")) : true);
            // Type goes through toInt, so a non-numeric string such as "abc" becomes 0.
            if (m.containsKey("Type")) p.setType(toInt(m.get("Type")));
            if (m.containsKey("Description")) p.setDescription(toStr(m.get("Description")));
            if (m.containsKey("FPK")) p.setFpk(toStr(m.get("FPK")));
            plugins.add(p);
        }
        return plugins;
    }

    /** 通用类型转换：Object → boolean */
    private static boolean toBool(Object value) {
        // Examples: "TRUE" gives true and "yes" gives false; Integer 2 gives true, and Double 0.5
        // truncates to 0, giving false; null or any other type gives false.
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return false;
    }

    /** 通用类型转换：Object → String */
    private static String toStr(Object value) {
        // Unlike String.valueOf, null becomes "" rather than the text "null".
        return value == null ? "" : String.valueOf(value);
    }

    /** 通用类型转换：Object → int */
    private static int toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        // Examples: "12" gives 12, while "12.5", " 3" and "abc" give 0 because parseInt neither
        // trims nor accepts decimals. A Double 3.9 gives 3 through intValue.
        if (value instanceof String) try { return Integer.parseInt((String) value); } catch (NumberFormatException e) { return 0; }
        return 0;
    }

    /**
     * 校验单个分割位置值是否合法（格式 {数字}% 或 {数字}px，正整数）。
     */
    private static boolean isValidSplitPos(String str) {
        // The pattern is anchored and the digit group may be empty, so "%" alone matches; the
        // isEmpty check below rejects it. Signs, spaces and other units never match.
        Pattern pattern = Pattern.compile("^([\\d]*)(%|px)$");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            String numStr = matcher.group(1);
            if (numStr.isEmpty()) {
                return false;
            }
            int i;
            try {
                // Digit strings too large for int, such as "99999999999px", throw here and are
                // rejected rather than overflowing.
                i = Integer.parseInt(numStr);
            } catch (NumberFormatException e) {
                return false;
            }
            // Zero is rejected, so "0%" and "0px" are invalid.
            if (i <= 0) {
                return false;
            }
            String suffix = matcher.group(2);
            // Bounds are inclusive: "100%" and "2000px" pass, while "101%" and "2001px" fail.
            if ("%".equals(suffix)) {
                return i <= 100;
            } else if ("px".equals(suffix)) {
                return i <= 2000;
            }
        }
        // Reached for any value the pattern does not match, such as "50em", "-5%" or "50 px".
        return false;
    }

    /**
     * 净化日志参数，防止日志注入攻击。
     * <p>将回车、换行和制表符替换为下划线，避免恶意输入伪造日志行。</p>
     *
     * @param input 待净化的字符串，可为 null
     * @return 净化后的安全字符串
     */
    private static String sanitizeLogParam(String input) {
        if (input == null) {
            return "null";
        }
        // Example: "a\r\nb" becomes "a__b". A null input becomes the literal "null", so the result
        // is never null.
        return input.replaceAll("[\\r\\n\\t]", "_");
    }
}
