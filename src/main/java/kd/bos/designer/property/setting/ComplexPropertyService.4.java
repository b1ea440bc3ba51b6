/*
 * Applies structured edits to individual fields of a form's entity metadata: the state list of a
 * bill-status field, the bound basedata type, the bound bill type, and a basedata filter. Each
 * public setter passes withField the property name and a lambda. The lambda receives a context,
 * whose entityMetadata is read for lock checks, and the field. It returns a localized message to
 * reject the edit, or null after changing the field in place. Type bindings are resolved from a
 * number or an id against bos_formmeta, and when they change the dependent properties are reset
 * through the clear helpers. listBaseEntityTypes is a read-only query that lists candidate values
 * for setBaseEntityId.
 */
package kd.bos.designer.property.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.AbstractRefBillField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.billstatusfield.StatusItem;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Holds only static operations; all mutable state lives in the field objects that withField hands
 * to the lambdas.
 */
public final class ComplexPropertyService {

    private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);

    // ==================== StatusItems（状态列表） ====================

    /** 设置状态列表。
     *  @param formNumber       表单编码
     *  @param elementKey       字段标识
     *  @param items            状态项列表，每项为 Map，键包括：
     *    - Id (String)
     *    - statuskey (String，必填)
     *    - statusname (String，必填)
     *    - operationerkey (String)
     *    - operationdatekey (String)
     *    - clearoperationkey (boolean)
     *    - statusimage (String)
     *  @return 设置结果 */
    public static PropertyResult setStatusItems(String formNumber, String elementKey, List<Map<String, Object>> items) {
        // Every validation runs before the single setStatusItems call at the end, so a returned
        // message leaves the field's current states untouched.
        return withField(formNumber, elementKey, "StatusItems", (ctx, field) -> {
            if (!(field instanceof BillStatusField)) {
                return ResManager.loadKDString("该字段不是单据状态类型，无法设置状态列表。", "ComplexPropertyService_SI_0", "bos-designer-ai");
            }
            BillStatusField statusField = (BillStatusField) field;
            // 过滤掉状态码和状态名称都为空的无效行
            List<Map<String, Object>> inputItems = (items != null) ? items : java.util.Collections.<Map<String, Object>>emptyList();
            List<Map<String, Object>> effectiveItems = new ArrayList<>(inputItems.size());
            for (Map<String, Object> m : inputItems) {
                String key = toStr(m.get("statuskey"));
                String name = toStr(m.getOrDefault("statusname", ""));
                // A row is dropped only when both key and name are blank; a row with just one of
                // them stays and fails the required check below. Row numbers in later messages
                // count only the kept rows, so with input [blank, X, blank, Y] the item Y is
                // reported as row 2.
                if (StringUtils.isBlank(key) && StringUtils.isBlank(name)) {
                    continue; // 跳过完全为空的行
                }
                effectiveItems.add(m);
            }
            // 校验必填：statuskey 和 statusname 不能为空
            for (int i = 0; i < effectiveItems.size(); i++) {
                String key = toStr(effectiveItems.get(i).get("statuskey"));
                String name = toStr(effectiveItems.get(i).getOrDefault("statusname", ""));
                if (StringUtils.isBlank(key)) {
                    return String.format(ResManager.loadKDString("第 %1$s 个状态项的 statuskey 不能为空。", "ComplexPropertyService_SI_1", "bos-designer-ai"), String.valueOf(i + 1));
                }
                if (StringUtils.isBlank(name)) {
                    return String.format(ResManager.loadKDString("第 %1$s 个状态项的 statusname 不能为空。", "ComplexPropertyService_SI_1b", "bos-designer-ai"), String.valueOf(i + 1));
                }
            }
            // 校验状态码和状态名称不重复（忽略大小写和首尾空白）
            Map<String, java.util.List<Integer>> keyToRows = new java.util.LinkedHashMap<>();
            // LinkedHashMap keeps first-seen order, so duplicate groups are reported in input
            // order. Keys are lowercased and then trimmed, so 'Open ' and 'open' collide: keys A,
            // 'a ', B give {a: [1, 2], b: [3]}.
            Map<String, java.util.List<Integer>> nameToRows = new java.util.LinkedHashMap<>();
            for (int i = 0; i < effectiveItems.size(); i++) {
                String key = toStr(effectiveItems.get(i).get("statuskey")).toLowerCase().trim();
                String name = toStr(effectiveItems.get(i).getOrDefault("statusname", "")).toLowerCase().trim();
                keyToRows.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(i + 1);
                if (StringUtils.isNotBlank(name)) {
                    nameToRows.computeIfAbsent(name, k -> new java.util.ArrayList<>()).add(i + 1);
                }
            }
            // All duplicate groups, keys first and then names, are gathered into one message
            // rather than stopping at the first group.
            StringBuilder dupTips = new StringBuilder();
            for (Map.Entry<String, java.util.List<Integer>> entry : keyToRows.entrySet()) {
                if (entry.getValue().size() > 1) {
                    StringBuilder rows = new StringBuilder();
                    for (Integer row : entry.getValue()) {
                        rows.append(row).append("、");
                    }
                    // Row numbers are joined with 、 and substring drops the separator after the
                    // last one, so rows 1 and 2 appear as '1、2'.
                    dupTips.append(String.format(ResManager.loadKDString("第 %1$s 行状态值重复", "ComplexPropertyService_SI_2", "bos-designer-ai"), rows.substring(0, rows.length() - 1))).append("；");
                }
            }
            for (Map.Entry<String, java.util.List<Integer>> entry : nameToRows.entrySet()) {
                if (entry.getValue().size() > 1) {
                    StringBuilder rows = new StringBuilder();
                    for (Integer row : entry.getValue()) {
                        rows.append(row).append("、");
                    }
                    dupTips.append(String.format(ResManager.loadKDString("第 %1$s 行状态名称重复", "ComplexPropertyService_SI_2b", "bos-designer-ai"), rows.substring(0, rows.length() - 1))).append("；");
                }
            }
            if (dupTips.length() > 0) {
                // Turns the final ； separator into 。 so the combined message ends as a sentence.
                dupTips.replace(dupTips.length() - 1, dupTips.length(), "。");
                return dupTips.toString();
            }
            // 已有状态项，用于可扩展性锁检查
            List<StatusItem> existingItems = statusField.getStatusItems();

            try {
                EntityMetadata entityMetadata = ctx.entityMetadata;
                if (entityMetadata != null) {
                    String fieldIsv = field.getIsv();
                    List<String> isvList = DesignerUtils.ISV_LIST;
                    // 检查字段本身是否被扩展性锁定
                    if (isvList.contains(fieldIsv) && !StringUtils.equals(fieldIsv, entityMetadata.getIsv())) {
                        // The lock type is looked up for this field id and the StatusItems
                        // property. lock forbids removing locked items, adding new keys and
                        // reordering locked items. speciallock allows additions. Any other result
                        // adds no restriction.
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), field.getId(), "StatusItems");
                        if (ExtLockTypeEnum.lock.equals(lockType)) {
                            String lockErr = checkStatusItemsLock(existingItems, effectiveItems, isvList, entityMetadata.getIsv(), true);
                            if (lockErr != null) {
                                return lockErr;
                            }
                        } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                            String lockErr = checkStatusItemsLock(existingItems, effectiveItems, isvList, entityMetadata.getIsv(), false);
                            if (lockErr != null) {
                                return lockErr;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // 扩展性检查失败不阻断主流程
                logger.debug("Failed to check StatusItems extensibility lock, skipping: {}", ex.getMessage());
            }
            // This point is also reached when the lock lookup throws: the exception message is
            // only logged at debug level and the new list is still applied.
            List<StatusItem> statusItems = new ArrayList<>(effectiveItems.size());
            for (Map<String, Object> m : effectiveItems) {
                StatusItem item = new StatusItem();
                // 保留已有 Id
                if (m.containsKey("Id") && StringUtils.isNotBlank(toStr(m.get("Id")))) {
                    item.setId(toStr(m.get("Id")));
                }
                item.setStatusKey(toStr(m.get("statuskey")));
                // The name becomes a new LocaleString built from the single input string.
                item.setStatusName(new LocaleString(toStr(m.getOrDefault("statusname", ""))));
                // Optional attributes are set only when their key is present. An absent key leaves
                // the new StatusItem's default and copies nothing from an old item with the same
                // key.
                if (m.containsKey("operationerkey")) {
                    item.setOperationerKey(toStr(m.get("operationerkey")));
                }
                if (m.containsKey("operationdatekey")) {
                    item.setOperationDateKey(toStr(m.get("operationdatekey")));
                }
                if (m.containsKey("clearoperationkey")) {
                    item.setClearOperationKey(toBool(m.get("clearoperationkey")));
                }
                if (m.containsKey("statusimage")) {
                    item.setStatusimage(toStr(m.get("statusimage")));
                }
                statusItems.add(item);
            }
            // Replaces the whole list; nothing from the old items is merged into the new ones.
            statusField.setStatusItems(statusItems);
            return null;
        });
    }

    /** 检查状态列表的可扩展性锁 */
    private static String checkStatusItemsLock(java.util.List<StatusItem> existingItems, java.util.List<Map<String, Object>> newItems,
                                                java.util.List<String> isvList, String currentIsv, boolean strictLock) {
        // With no existing items nothing can be locked, so any new list is accepted.
        if (existingItems == null || existingItems.isEmpty()) return null;
        // 检查被锁定的状态项是否被删除或修改顺序
        java.util.List<String> lockedKeys = new ArrayList<>();
        for (StatusItem si : existingItems) {
            String siIsv = si.getIsv();
            // An existing item counts as locked by the same rule used for the field: its ISV is in
            // the list and differs from the current metadata's ISV.
            if (isvList.contains(siIsv) && !StringUtils.equals(siIsv, currentIsv)) {
                lockedKeys.add(si.getStatusKey());
            }
        }
        if (lockedKeys.isEmpty()) return null;

        // Keys are compared exactly as given, without the lowercasing and trimming used by the
        // duplicate check, so a locked key 'A' sent back as 'a' counts as deleted.
        java.util.List<String> newKeys = new ArrayList<>(newItems.size());
        for (Map<String, Object> m : newItems) {
            newKeys.add(toStr(m.get("statuskey")));
        }
        // 检查被锁定的状态项是否被删除
        for (String lockedKey : lockedKeys) {
            // Example: locked keys [x, y] with new keys [y, z] fail here, naming x as the deleted
            // item.
            if (!newKeys.contains(lockedKey)) {
                String modeName = strictLock ? "lock" : "speciallock";
                return String.format(ResManager.loadKDString("状态项（statuskey: %1$s）因可扩展性锁定（%2$s）无法删除。", "ComplexPropertyService_SI_3", "bos-designer-ai"), lockedKey, modeName);
            }
        }
        // lock 模式下不允许新增
        if (strictLock) {
            // In strict mode every new key must match some old item, locked or not. A single
            // unseen key rejects the whole edit.
            for (String newKey : newKeys) {
                boolean existsInOld = false;
                for (StatusItem si : existingItems) {
                    if (StringUtils.equals(si.getStatusKey(), newKey)) {
                        existsInOld = true;
                        break;
                    }
                }
                if (!existsInOld) {
                    return ResManager.loadKDString("可扩展性锁定（lock）模式下不允许新增状态项。", "ComplexPropertyService_SI_5", "bos-designer-ai");
                }
            }
        }
        // 检查被锁定的状态项相对顺序是否变化
        java.util.List<String> newLockedOrder = new ArrayList<>();
        // Keeps the locked keys in their new order. Example: locked [x, y] with new [y, q, x]
        // gives [y, x], which differs and is rejected; new [x, q, y] gives [x, y] and passes under
        // speciallock.
        for (String key : newKeys) {
            if (lockedKeys.contains(key)) {
                newLockedOrder.add(key);
            }
        }
        // By now every locked key is present, so a mismatch here comes from a change in their
        // relative order.
        if (!newLockedOrder.equals(lockedKeys)) {
            return ResManager.loadKDString("被锁定的状态项相对顺序不可调整。", "ComplexPropertyService_SI_4", "bos-designer-ai");
        }
        return null;
    }

    // ==================== BaseEntityId（设置基础资料类型） ====================

    /** 查询可选择的基础资料类型列表。
     *  @param keyword 搜索关键字，支持按编码、名称模糊过滤，可为 null 或空串（不过滤）
     *  @return 基础资料类型列表，每项含 id / number / name */
    public static List<Map<String, String>> listBaseEntityTypes(String keyword) {
        // Any exception is logged and swallowed, so callers get an empty or partial list instead
        // of an error.
        List<Map<String, String>> result = new ArrayList<>();
        try {
            // 查询条件：modeltype 为 BaseFormModel 或 WideTableBaseFormModel
            // 过滤掉 type='2' 的实体
            QFilter modelTypeFilter = new QFilter("modeltype", "=", "BaseFormModel")
                    .or(new QFilter("modeltype", "=", "WideTableBaseFormModel"));
            QFilter typeFilter = new QFilter("type", "!=", "2");

            // The modeltype pair and the keyword pair are each built as one OR filter, so each
            // counts as a single entry in the filter array next to the type filter.
            List<QFilter> filters = new ArrayList<>();
            filters.add(modelTypeFilter);
            filters.add(typeFilter);
            if (StringUtils.isNotBlank(keyword)) {
                String kw = keyword.trim();
                // The trimmed keyword is wrapped in % on both sides, so 'mat' matches any number
                // or name that contains it.
                QFilter keywordFilter = new QFilter("number", "like", "%" + kw + "%")
                        .or(new QFilter("name", "like", "%" + kw + "%"));
                filters.add(keywordFilter);
            }

            DynamicObjectCollection data = QueryServiceHelper.query(
                    "bos_formmeta",
                    "id,number,name",
                    filters.toArray(new QFilter[0])
            );
            for (DynamicObject obj : data) {
                Map<String, String> item = new HashMap<>(4);
                item.put("id", obj.getString("id"));
                item.put("number", obj.getString("number"));
                String name = obj.getString("name");
                // A null name is stored as an empty string, so every entry carries all three keys
                // with non-null values.
                item.put("name", name != null ? name : "");
                result.add(item);
            }
        } catch (Exception e) {
            // The keyword passes through sanitizeLogParam before it is logged.
            logger.error("listBaseEntityTypes error, keyword={}", sanitizeLogParam(keyword != null ? keyword : ""), e);
        }
        return result;
    }

    /** 设置基础资料字段绑定的基础资料类型。
     *  @param formNumber   表单编码
     *  @param elementKey   字段标识
     *  @param baseEntityId 基础资料类型 ID 或编码（bos_formmeta），传空串=清空
     *  @return 设置结果 */
    public static PropertyResult setBaseEntityId(String formNumber, String elementKey, String baseEntityId) {
        return withField(formNumber, elementKey, "BaseEntityId", (ctx, field) -> {
            // CityField is tested before the general type checks so that it is rejected with its
            // own message.
            if (field instanceof CityField) {
                return ResManager.loadKDString("CityField 的基础资料类型为固定值，不支持修改。", "ComplexPropertyService_BEI_CITY", "bos-designer-ai");
            }
            final boolean isAbstractBd = field instanceof AbstractBasedataField;
            final boolean isMulBd = field instanceof MulBasedataField;
            if (!isAbstractBd && !isMulBd) {
                return ResManager.loadKDString("该字段不支持设置基础资料类型。", "ComplexPropertyService_BEI_0", "bos-designer-ai");
            }
            // Blank or null input clears the binding and the dependent properties and is not
            // treated as an error.
            if (StringUtils.isBlank(baseEntityId)) {
                // 清空而非报错
                if (isAbstractBd) {
                    ((AbstractBasedataField<?>) field).setBaseEntityId("");
                    clearBasedataRelatedProps((AbstractBasedataField<?>) field);
                } else {
                    ((MulBasedataField) field).setBaseEntityId("");
                    clearMulBasedataRelatedProps((MulBasedataField) field);
                }
                return null;
            }
            String resolvedId = baseEntityId.trim();
            // 先按编码解析，未找到则当作 ID
            String idByNumber = MetadataDao.getIdByNumber(resolvedId, MetaCategory.Form);
            if (StringUtils.isNotBlank(idByNumber)) {
                resolvedId = idByNumber;
            }
            // 校验该 ID 存在于 bos_formmeta 且为基础资料类型
            DynamicObject formMeta = QueryServiceHelper.queryOne(
                    "bos_formmeta",
                    "number,modeltype",
                    new QFilter[]{new QFilter("id", "=", resolvedId)}
            );
            // Error messages quote the caller's original input, not the resolved id.
            if (formMeta == null) {
                return String.format(ResManager.loadKDString("基础资料实体不存在: %1$s。", "ComplexPropertyService_BEI_1", "bos-designer-ai"), baseEntityId);
            }
            String modeltype = formMeta.getString("modeltype");
            // Both plain and wide-table basedata model types are accepted, the same two types that
            // listBaseEntityTypes offers.
            if (!"BaseFormModel".equals(modeltype) && !"WideTableBaseFormModel".equals(modeltype)) {
                return String.format(ResManager.loadKDString("目标实体不是基础资料类型（BaseFormModel）: %1$s。",
                        "ComplexPropertyService_BEI_MT", "bos-designer-ai"), baseEntityId);
            }
            // 类型未变化时不做处理
            final String oldId = isAbstractBd
                    ? ((AbstractBasedataField<?>) field).getBaseEntityId()
                    : ((MulBasedataField) field).getBaseEntityId();
            // Setting the same id again returns early, so the reference properties, layout and
            // defaults already set for that type are kept, and bizBasedata is not recomputed.
            if (resolvedId.equals(oldId)) {
                return null;
            }
            // 切换类型后重置依赖于基础资料类型的属性，并同步更新 bizBasedata
            if (isAbstractBd) {
                AbstractBasedataField<?> bdField = (AbstractBasedataField<?>) field;
                bdField.setBaseEntityId(resolvedId);
                // Dependent properties are cleared after the new id is set. bizBasedata is
                // recomputed only when the field is a BasedataField.
                clearBasedataRelatedProps(bdField);
                if (bdField instanceof BasedataField) {
                    ((BasedataField) bdField).setBizBasedata(computeBizBasedata(resolvedId));
                }
            } else {
                MulBasedataField mulField = (MulBasedataField) field;
                mulField.setBaseEntityId(resolvedId);
                clearMulBasedataRelatedProps(mulField);
            }
            return null;
        });
    }

    /** 清除 AbstractBasedataField（单选基础资料）中与基础资料类型耦合的属性。 */
    private static void clearBasedataRelatedProps(AbstractBasedataField<?> bdField) {
        // The referenced-property list is emptied in place rather than replaced; the null check
        // covers a field that has no list.
        if (bdField.getRefProps() != null) {
            bdField.getRefProps().clear();
        }
        bdField.setDefValue("");
        bdField.setLayoutId("");
        // Display and search fall back to name and number, and the default value, layout and
        // design-time default are cleared.
        bdField.setDisplayProp("name");
        bdField.setEditSearchProp("number");
        bdField.setDefValueDesign(null);
    }

    /** 清除 MulBasedataField（多选基础资料）中与基础资料类型耦合的属性 */
    private static void clearMulBasedataRelatedProps(MulBasedataField mulField) {
        if (mulField.getRefProps() != null) {
            mulField.getRefProps().clear();
        }
        // The multi-select variant resets fewer settings: its default value and edit search
        // property are left as they are.
        mulField.setLayoutId("");
        mulField.setDisplayProp("name");
        mulField.setDefValueDesign(null);
    }

    // ==================== BillEntityId（设置单据类型） ====================

    /** 设置单据关联字段绑定的单据类型。
     *  @param formNumber   表单编码
     *  @param elementKey   字段标识
     *  @param billEntityId 单据类型 ID（bos_formmeta 的 id 或编码），传空串=清空
     *  @return 设置结果 */
    public static PropertyResult setBillEntityId(String formNumber, String elementKey, String billEntityId) {
        return withField(formNumber, elementKey, "BillEntityId", (ctx, field) -> {
            if (!(field instanceof AbstractRefBillField)) {
                return ResManager.loadKDString("该字段不支持设置单据类型。", "ComplexPropertyService_RBEI_0", "bos-designer-ai");
            }
            AbstractRefBillField<?> refBillField = (AbstractRefBillField<?>) field;
            // As in setBaseEntityId, blank input clears the binding and its dependent properties
            // rather than failing.
            if (StringUtils.isBlank(billEntityId)) {
                // 清空而非报错
                refBillField.setBillEntityId("");
                clearRefBillRelatedProps(refBillField);
                return null;
            }
            // 先按编码解析，未找到则当作 ID
            String resolvedId = billEntityId.trim();
            // The value is tried as a form number first; if none matches it is used as an id, and
            // that id must then exist.
            String idByNumber = MetadataDao.getIdByNumber(resolvedId, MetaCategory.Form);
            if (StringUtils.isNotBlank(idByNumber)) {
                resolvedId = idByNumber;
            }
            // 校验该 ID 存在于 bos_formmeta 且为单据类型
            DynamicObject formMeta = QueryServiceHelper.queryOne(
                    "bos_formmeta",
                    "number,modeltype",
                    new QFilter[]{new QFilter("id", "=", resolvedId)}
            );
            if (formMeta == null) {
                return String.format(ResManager.loadKDString("单据实体不存在: %1$s。", "ComplexPropertyService_RBEI_1", "bos-designer-ai"), billEntityId);
            }
            String modeltype = formMeta.getString("modeltype");
            // Only BillFormModel is accepted, and the message reports the model type that was
            // actually found.
            if (!"BillFormModel".equals(modeltype)) {
                return String.format(ResManager.loadKDString("目标实体不是单据类型（BillFormModel）: %1$s，实际类型为 %2$s。",
                        "ComplexPropertyService_RBEI_2", "bos-designer-ai"), billEntityId, modeltype);
            }
            // 类型未变化时不做处理，否则切换后重置依赖于关联单据类型的属性
            final String oldId = refBillField.getBillEntityId();
            // An unchanged id returns before clearing, so refProps, filter and layout survive a
            // repeated call.
            if (resolvedId.equals(oldId)) {
                return null;
            }
            refBillField.setBillEntityId(resolvedId);
            clearRefBillRelatedProps(refBillField);
            return null;
        });
    }

    /** 清除 AbstractRefBillField 中与关联单据类型耦合的属性，
     *  包含 RefProps 和 Filter。 */
    private static void clearRefBillRelatedProps(AbstractRefBillField<?> refBillField) {
        if (refBillField.getRefProps() != null) {
            refBillField.getRefProps().clear();
        }
        // The filter is dropped along with the other coupled settings, and display and search both
        // reset to billno.
        refBillField.setFilter(null);
        refBillField.setLayoutId("");
        refBillField.setDisplayProp("billno");
        refBillField.setEditSearchProp("billno");
    }

    /** 根据 baseEntityId 判断基础资料类型是否为业务基础资料（masterIdType=2）。
     *  通过 EntityMetadataCache 获取 MainEntityType，若是 BasedataEntityType 则
     *  检查 masterIdType == 2，否则返回 false。
     *  @param baseEntityId 基础资料类型 ID（bos_formmeta 的 id） */
    private static boolean computeBizBasedata(String baseEntityId) {
        // A blank id, an unresolvable number or any failure gives false, so setBaseEntityId still
        // succeeds and marks the field as not business basedata.
        if (StringUtils.isBlank(baseEntityId)) {
            return false;
        }
        try {
            // The id is converted to a form number because EntityMetadataCache is looked up by
            // number.
            String entityNumber = MetadataDao.getNumberById(baseEntityId);
            if (StringUtils.isBlank(entityNumber)) {
                return false;
            }
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (mainType instanceof BasedataEntityType) {
                return ((BasedataEntityType) mainType).getMasteridType() == 2;
            }
        } catch (Exception e) {
            // Only the sanitized id is logged here, without the exception itself.
            logger.warn("computeBizBasedata check failed for baseEntityId={}", sanitizeLogParam(baseEntityId));
        }
        return false;
    }

    // ==================== Filter（设置过滤条件） ====================

    /**
     * 设置过滤条件（仅 AbstractBasedataField 字段支持）
     * filterData 格式: { Filter: "该字段的过滤条件字符串", ForList: false, FilterRow: [{ FieldName, CompareType, Logic, LeftBracket, RightBracket }] }
     */
    public static PropertyResult setFilter(String formNumber, String elementKey, Map<String, Object> filterData) {
        return withField(formNumber, elementKey, "Filter", (ctx, field) -> {
            // Fields of other kinds are rejected before any condition is built.
            if (!(field instanceof AbstractBasedataField)) {
                return ResManager.loadKDString("该字段不支持设置过滤条件。", "ComplexPropertyService_2", "bos-designer-ai");
            }
            // A new FilterCondition replaces the field's existing one completely. A key missing
            // from filterData leaves the new condition's default rather than keeping the old
            // value.
            FilterCondition fc = new FilterCondition();
            if (filterData.containsKey("Filter")) {
                fc.setFilter(toStr(filterData.get("Filter")));
            }
            if (filterData.containsKey("ForList")) {
                fc.setForList(toBool(filterData.get("ForList")));
            }
            if (filterData.containsKey("FilterRow")) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> rows = (List<Map<String, Object>>) filterData.get("FilterRow");
                // Rows are added in input order, which matters because each row's Logic and
                // brackets combine it with the rows next to it.
                for (Map<String, Object> row : rows) {
                    SimpleFilterRow sfr = new SimpleFilterRow();
                    if (row.containsKey("FieldName")) {
                        sfr.setFieldName(toStr(row.get("FieldName")));
                    }
                    if (row.containsKey("CompareType")) {
                        sfr.setCompareType(toStr(row.get("CompareType")));
                    }
                    if (row.containsKey("Logic")) {
                        sfr.setLogic(toStr(row.get("Logic")));
                    }
                    if (row.containsKey("LeftBracket")) {
                        sfr.setLeftBracket(toStr(row.get("LeftBracket")));
                    }
                    if (row.containsKey("RightBracket")) {
                        sfr.setRightBracket(toStr(row.get("RightBracket")));
                    }
                    fc.addFilterRow(sfr);
                }
            }
            ((AbstractBasedataField<?>) field).setFilter(fc);
            return null;
        });
    }
}
