/*
 * Applies four compound designer properties to a form's metadata: network-control operations, the
 * bill's link set, the default layout per page type, and organization delegation relations. Each
 * public method passes a callback to withMainEntity or withBillEntity, which hand it a context
 * carrying entityMetadata and formMetadata plus the entity to edit. The callback returns a message
 * string to stop with that error, or null to report success. Every check finishes before the
 * entity is changed, so a rejected request leaves the metadata untouched; setLinkSet has no checks
 * and writes directly. The private helpers serve the delegation setter, which keeps one relation
 * list on each OrgField and rebuilds an entity-level summary list from them.
 */
package kd.bos.designer.property.setting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.org.OrgRelationConfig;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.LinkSet;
import kd.bos.metadata.entity.LinkSetItem;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;

public final class ComplexPropertyService {

    /* ==================== networkControl ==================== */

    /**
     * 设置网控——按操作 Key 控制网络。
     * <p>接收操作 Key 列表，自动匹配实体的操作并生成网控列表。
     * <p>传空列表表示清空所有网控。
     *
     * <p>校验规则：
     * <ul>
     *   <li>操作 Key 不能为空、不能重复，且必须在实体中存在</li>
     *   <li>管控流程锁定时不允许修改</li>
     * </ul>
     *
     * @param formNumber    表单编号
     * @param operationKeys 操作列表，每项包含 OperationKey；传空列表或 null 则清空
     * @return 设置结果
     */
    public static PropertyResult setNetworkControl(
            String formNumber, List<Map<String, Object>> operationKeys) {
        return withMainEntity(formNumber, "NetworkControl", (ctx, mainEntity) -> {
            // Null or empty input means clear everything, but the lock check still runs first with
            // no requested keys, so clearing is refused whenever checkNetworkControlLock returns a
            // message.
            if (operationKeys == null || operationKeys.isEmpty()) {
                // 校验：管控流程锁定不允许修改
                String lockErr = checkNetworkControlLock(ctx.entityMetadata, mainEntity,
                        Collections.emptySet());
                if (lockErr != null) {
                    return lockErr;
                }
                // 传空列表 → 清空网控
                mainEntity.getNetworkControl().clear();
                return null;
            }

            // 收集实体中所有操作的 Key（小写）
            List<Operation> operations = mainEntity.getOperations();
            // Operations are indexed by lower-cased key so that input matching ignores case; if
            // two operations share a key ignoring case, the later one in the list wins.
            Map<String, Operation> opKeyMap = new java.util.HashMap<>(operations.size());
            for (Operation op : operations) {
                opKeyMap.put(op.getKey().toLowerCase(), op);
            }

            // 按用户输入顺序解析并校验操作 Key（使用 LinkedHashMap 保证顺序）
            LinkedHashMap<String, Operation> resolvedOps = new LinkedHashMap<>();

            // Entries are checked in input order and the first failure ends the call. Positions in
            // messages are 1-based, so a blank key in the third entry reports 3.
            for (int i = 0; i < operationKeys.size(); i++) {
                String opKey = toStr(operationKeys.get(i).get("OperationKey"));

                if (StringUtils.isBlank(opKey)) {
                    return String.format(
                            ResManager.loadKDString("第 %1$s 个操作的 OperationKey 不能为空。",
                                    "ComplexPropertyService_24", "bos-designer-ai", new Object[0]),
                            String.valueOf(i + 1));
                }

                String keyLower = opKey.toLowerCase();

                // Duplicates are detected after lower-casing, so "Save" followed by "save" is
                // rejected as a repeat.
                if (resolvedOps.containsKey(keyLower)) {
                    return String.format(
                            ResManager.loadKDString("操作 Key '%1$s' 重复。",
                                    "ComplexPropertyService_25", "bos-designer-ai", new Object[0]),
                            opKey);
                }

                Operation matchedOp = opKeyMap.get(keyLower);
                if (matchedOp == null) {
                    return String.format(
                            ResManager.loadKDString("操作 Key '%1$s' 不存在于实体的操作列表中。",
                                    "ComplexPropertyService_26", "bos-designer-ai", new Object[0]),
                            opKey);
                }

                resolvedOps.put(keyLower, matchedOp);
            }

            // 校验：管控流程锁定不允许修改
            String lockErr = checkNetworkControlLock(ctx.entityMetadata, mainEntity, resolvedOps.keySet());
            // The lock check receives the resolved lower-cased keys only after every entry has
            // passed, so it never sees a blank, repeated or unknown key.
            if (lockErr != null) {
                return lockErr;
            }

            // 按用户传入顺序构建网控列表
            List<NetCtrlOperation> netCtrlList = new ArrayList<>(resolvedOps.size());

            for (Map.Entry<String, Operation> entry : resolvedOps.entrySet()) {
                String keyLower = entry.getKey();
                Operation operation = entry.getValue();

                // Each entry reuses the matched operation's id, gets the fixed group
                // "default_netctrl", and stores the lower-cased key as both key and operation key.
                // Input [{"OperationKey":"Save"}] against an operation keyed "save" yields key
                // "save".
                NetCtrlOperation netCtrl = new NetCtrlOperation();
                netCtrl.setId(operation.getId());
                netCtrl.setGroupId("default_netctrl");
                netCtrl.setKey(keyLower);
                netCtrl.setOperationKey(keyLower);
                netCtrlList.add(netCtrl);
            }

            // 清空并重新添加
            mainEntity.getNetworkControl().clear();
            // Clearing before addAll makes the call a full replacement in input order rather than
            // a merge, so operations left out of the request lose their network control.
            mainEntity.getNetworkControl().addAll(netCtrlList);
            return null;
        });
    }

    /* ==================== linkSet ==================== */

    /**
     * 设置关联关系（LinkSet）。
     * <p>只覆盖传入的 TrackerTable、WbSnapTable、Items、Plugins、ConvRulePlugIns，
     * 未传入的保留原有配置。
     *
     * @param formNumber  表单编号
     * @param linkSetData 关联关系配置（对应 LinkSet 的 JSON 结构）
     * @return 设置结果
     */
    @SuppressWarnings("unchecked")
    public static PropertyResult setLinkSet(
            String formNumber, Map<String, Object> linkSetData) {
        return withBillEntity(formNumber, "LinkSet", (ctx, billEntity) -> {
            // A bill without a link set gets a new LinkSet attached before any property is
            // written, so the presence checks below always have a target.
            LinkSet linkSet = billEntity.getLinkSet();
            if (linkSet == null) {
                linkSet = new LinkSet();
                billEntity.setLinkSet(linkSet);
            }

            // TrackerTable
            if (linkSetData.containsKey("TrackerTable")) {
                // Only keys present in linkSetData are written. Presence, not the value, decides,
                // so a key mapped to null still overwrites with whatever toStr returns for it.
                linkSet.setTrackerTable(toStr(linkSetData.get("TrackerTable")));
            }
            // WbSnapTable
            if (linkSetData.containsKey("WbSnapTable")) {
                String wbSnapTable = toStr(linkSetData.get("WbSnapTable"));
                linkSet.setWbSnapTable(wbSnapTable);
            }

            // Items
            if (linkSetData.containsKey("Items")) {
                // An Items entry replaces the whole item list. Within each item, a missing
                // ParentEntityId, LinkEntityKey or TableName keeps the new LinkSetItem's default,
                // while CtrlFldIds falls back to an empty string.
                List<Map<String, Object>> itemMaps =
                        (List<Map<String, Object>>) linkSetData.get("Items");
                List<LinkSetItem> items = new ArrayList<>(itemMaps.size());
                for (Map<String, Object> m : itemMaps) {
                    LinkSetItem item = new LinkSetItem();
                    if (m.containsKey("ParentEntityId")) {
                        item.setParentEntityId(toStr(m.get("ParentEntityId")));
                    }
                    if (m.containsKey("LinkEntityKey")) {
                        item.setLinkEntityKey(toStr(m.get("LinkEntityKey")));
                    }
                    if (m.containsKey("TableName")) {
                        item.setTableName(toStr(m.get("TableName")));
                    }
                    item.setCtrlFldIds(m.containsKey("CtrlFldIds") ? toStr(m.get("CtrlFldIds")) : "");
                    items.add(item);
                }
                linkSet.setItems(items);
            }

            // Plugins
            if (linkSetData.containsKey("Plugins")) {
                // Plugins and ConvRulePlugIns are each converted by parsePlugins and replace the
                // existing list wholesale when their key is present.
                linkSet.setPlugIns(parsePlugins(
                        (List<Map<String, Object>>) linkSetData.get("Plugins")));
            }

            // ConvRulePlugIns
            if (linkSetData.containsKey("ConvRulePlugIns")) {
                linkSet.setConvRulePlugIns(parsePlugins(
                        (List<Map<String, Object>>) linkSetData.get("ConvRulePlugIns")));
            }

            return null;
        });
    }

    /* ==================== defaultPageSetting ==================== */

    /**
     * 设置新建默认加载的布局（defaultPageSetting）。
     * <p>包含四种类型：pcbill、pclist、mbbill、mblist。
     *
     * <p>校验规则：
     * <ul>
     *   <li>键名必须是 pcbill、pclist、mbbill、mblist 四种之一</li>
     *   <li>值（布局 number）不为空时，按键名对应的 model_type 校验布局</li>
     * </ul>
     *
     * <p>本接口为<b>增量合并</b>：只覆盖传入的键名类型，未传入的类型保留原有配置。
     * 值为空时不做校验，原样写入。
     *
     * @param formNumber         表单编号
     * @param defaultPageSetting 默认加载的布局 JSON 字符串，如 <code>{"pcbill":"bos_bizmodel_edit"}</code>
     * @return 设置结果
     */
    @SuppressWarnings("unchecked")
    public static PropertyResult setDefaultPageSetting(
            String formNumber, String defaultPageSetting) {
        return withBillEntity(formNumber, "DefaultPageSetting", (ctx, billEntity) -> {
            // 解析输入 JSON
            Map<String, String> inputMap;
            try {
                // Input that fails to parse is returned as a message instead of letting the
                // exception escape the callback.
                inputMap = SerializationUtils.fromJsonString(defaultPageSetting, Map.class);
            } catch (Exception e) {
                return ResManager.loadKDString(
                        "defaultPageSetting 不是合法的 JSON 格式。",
                        "ComplexPropertyService_29", "bos-designer-ai", new Object[0]);
            }

            // 校验键名合法性
            Set<String> allowedKeys = new HashSet<>(Arrays.asList("pcbill", "pclist", "mbbill", "mblist"));
            // Key names are matched exactly, so "PCBill" is rejected. The loop stops at the first
            // unsupported key, before any layout lookup.
            for (String key : inputMap.keySet()) {
                if (!allowedKeys.contains(key)) {
                    return String.format(
                            ResManager.loadKDString(
                                    "不支持的布局类型: %1$s，仅支持 pcbill、pclist、mbbill、mblist。",
                                    "ComplexPropertyService_30", "bos-designer-ai", new Object[0]),
                            key);
                }
            }

            // 获取主实体 masterId（用于校验布局）
            String entityId = ctx.formMetadata.getEntityId();
            // The master id of the form's entity is looked up once and shared by every layout
            // check in the loop below.
            String masterId = MetadataDao.getMasterId(entityId);

            // 逐项校验布局
            for (Map.Entry<String, String> entry : inputMap.entrySet()) {
                String layoutType = entry.getKey();
                String layoutNumber = entry.getValue();
                // An empty or null layout number skips validation but is still merged below, which
                // lets a caller blank out one layout type.
                if (layoutNumber == null || layoutNumber.isEmpty()) {
                    // 值为空 → 跳过校验
                    continue;
                }
                // 根据布局类型映射到期望的 model_type
                String modelType = getModelTypeForLayoutType(layoutType, ctx.entityMetadata);
                // getModelTypeForLayoutType turns the key (pcbill, pclist, mbbill or mblist) into
                // the model type the layout must have. validateLayoutNumber checks the number
                // against that type and masterId, and the first error ends the call.
                String error = validateLayoutNumber(layoutNumber, masterId, modelType);
                if (error != null) {
                    return error;
                }
            }

            // 增量合并：解析已有值并合并
            String existingJson = billEntity.getDefaultPageSetting();
            // Stored values are merged, not replaced: existing {"pcbill":"a","pclist":"b"} with
            // input {"pcbill":"c"} is saved as {"pcbill":"c","pclist":"b"}.
            Map<String, String> existingMap;
            if (existingJson != null && !existingJson.isEmpty()) {
                try {
                    existingMap = SerializationUtils.fromJsonString(existingJson, Map.class);
                } catch (Exception e) {
                    // Stored JSON that no longer parses is dropped, so the saved result then holds
                    // only the incoming keys.
                    existingMap = new HashMap<>(inputMap.size());
                }
            } else {
                existingMap = new HashMap<>(inputMap.size());
            }

            // 合并：只覆盖传入的类型
            for (Map.Entry<String, String> entry : inputMap.entrySet()) {
                existingMap.put(entry.getKey(), entry.getValue());
            }

            String mergedJson = SerializationUtils.toJsonString(existingMap);
            billEntity.setDefaultPageSetting(mergedJson);

            return null;
        });
    }

    /* ==================== orgRelation（委托关系配置） ==================== */

    /**
     * 设置委托关系配置（orgRelation）。
     * <p>配置委托方组织与受托方组织之间的委托关系。
     *
     * <p>校验规则：
     * <ul>
     *   <li>每条配置的 OrgFieldKey（委托方组织字段 Key）必须存在</li>
     *   <li>主业务组织不允许配置委托关系</li>
     *   <li>Type / Org / Direct 不能单独传某一个</li>
     *   <li>协作方向编码只能填 toorg 或 fromorg</li>
     *   <li>关联组织字段必须存在，且不能与源组织字段相同</li>
     *   <li>不能形成组织相互配置委托关系</li>
     *   <li>同一实体可配置多条记录（每条对应不同 OrgFieldKey），同一 OrgFieldKey 不可重复</li>
     *   <li>Display 缺省时自动补全</li>
     * </ul>
     *
     * <p>本接口为<b>增量合并</b>：只覆盖传入的 OrgFieldKey 配置，未传入的保留原有配置。
     * 传空列表或 null 表示清空所有委托关系。
     *
     * <p>配置项示例：
     * <pre>
     * [
     *   {
     *     "OrgFieldKey": "company",
     *     "Type": {"Text": "提交"},
     *     "Org": {"Number": "settleorg"},
     *     "Direct": {"Index": "toorg"}
     *   }
     * ]
     * </pre>
     *
     * @param formNumber        表单编号
     * @param orgRelationItems  委托关系配置项列表，每项包含 OrgFieldKey、Type、Org、Direct
     * @return 设置结果
     */
    public static PropertyResult setOrgRelationList(
            String formNumber, List<Map<String, Object>> orgRelationItems) {
        // Delegation relations are only kept on bill entities, so any other main entity type is
        // refused before any work.
        return withMainEntity(formNumber,
                ResManager.loadKDString("委托关系", "ComplexPropertyService_ORL_0", "bos-designer-ai", new Object[0]),
                (ctx, mainEntity) -> {
                    // 类型守卫：委托关系仅单据实体可配置
                    if (!(mainEntity instanceof BillEntity)) {
                        return ResManager.loadKDString(
                                "主实体不是单据实体，无法设置委托关系。",
                                "ComplexPropertyService_ORL_1", "bos-designer-ai", new Object[0]);
                    }
                    BillEntity billEntity = (BillEntity) mainEntity;
                    // 1. 传空列表 → 清空所有委托关系（同时清 Layer 2 + Layer 1）
                    if (orgRelationItems == null || orgRelationItems.isEmpty()) {
                        // Clearing resets both the entity-level summary list and every OrgField's
                        // relation list.
                        return clearAllOrgRelations(ctx.entityMetadata, billEntity);
                    }

                    // 2. 构建组织字段索引
                    Map<String, OrgField> orgFieldMap = buildOrgFieldMap(ctx.entityMetadata);
                    // Org fields are indexed by lower-cased key. mainOrgKey is an empty string
                    // when the bill has no main org field, which turns off the main-org check
                    // below.
                    String mainOrgKey = getMainOrgKey(ctx.entityMetadata, billEntity);

                    // 3. 校验：严格失败，收集批次内映射用于循环检测
                    Set<String> seenKeys = new HashSet<>(orgRelationItems.size());
                    // 批次内归一化映射（用于循环检测）
                    Map<String, String> batchRelationMap = new HashMap<>();

                    // seenKeys catches repeated OrgFieldKeys ignoring case. batchRelationMap
                    // records source to target, both lower-cased, for each entry that carries
                    // content; it feeds the cycle check after this loop.
                    for (int i = 0; i < orgRelationItems.size(); i++) {
                        Map<String, Object> item = orgRelationItems.get(i);
                        String orgFieldKey = toStr(item.get("OrgFieldKey"));
                        int seq = i + 1;

                        // 校验 OrgFieldKey
                        if (StringUtils.isBlank(orgFieldKey)) {
                            return String.format(
                                    ResManager.loadKDString("第 %1$s 个委托关系配置的 OrgFieldKey 不能为空。",
                                            "ComplexPropertyService_ORL_2", "bos-designer-ai", new Object[0]), seq);
                        }

                        // 校验 OrgFieldKey 不重复
                        if (!seenKeys.add(orgFieldKey.toLowerCase())) {
                            return String.format(
                                    ResManager.loadKDString(
                                            "OrgFieldKey '%1$s' 重复，每个源组织字段只能配置一条委托关系。",
                                            "ComplexPropertyService_ORL_3", "bos-designer-ai", new Object[0]),
                                    orgFieldKey);
                        }

                        // 校验源组织字段存在
                        OrgField sourceField = orgFieldMap.get(orgFieldKey.toLowerCase());
                        if (sourceField == null) {
                            return String.format(
                                    ResManager.loadKDString("未找到组织字段: %1$s。",
                                            "ComplexPropertyService_ORL_4", "bos-designer-ai", new Object[0]),
                                    orgFieldKey);
                        }

                        // 校验主业务组织不允许配置委托关系
                        if (StringUtils.isNotBlank(mainOrgKey) && mainOrgKey.equalsIgnoreCase(orgFieldKey)) {
                            return String.format(
                                    ResManager.loadKDString("主业务组织 %1$s 不允许配置委托关系。",
                                            "ComplexPropertyService_ORL_5", "bos-designer-ai", new Object[0]),
                                    orgFieldKey);
                        }

                        // 提取 Type、Org、Direct
                        Map<String, Object> typeMap = (Map<String, Object>) item.get("Type");
                        Map<String, Object> orgMap = (Map<String, Object>) item.get("Org");
                        Map<String, Object> directMap = (Map<String, Object>) item.get("Direct");

                        // 校验 Type/Org/Direct 不能单独传某一个
                        boolean hasType = typeMap != null && !typeMap.isEmpty();
                        boolean hasOrg = orgMap != null && !orgMap.isEmpty();
                        boolean hasDirect = directMap != null && !directMap.isEmpty();

                        // Type, Org and Direct must agree: all non-empty or all null or empty.
                        // Type and Org without Direct gives hasType true and hasDirect false, so
                        // it is rejected. An entry with none of them is valid and means clear this
                        // field's relation.
                        if (hasType != hasOrg || hasType != hasDirect) {
                            return ResManager.loadKDString(
                                    "Type、Org、Direct 必须同时提供或同时缺省。",
                                    "ComplexPropertyService_ORL_6", "bos-designer-ai", new Object[0]);
                        }

                        if (hasType) {
                            // 校验 Direct.Index 只能填 toorg 或 fromorg
                            String directIndex = toStr(directMap.get("Index"));
                            // Direction codes compare case-sensitively, so "ToOrg" fails.
                            if (!"toorg".equals(directIndex) && !"fromorg".equals(directIndex)) {
                                return ResManager.loadKDString(
                                        "协作方向编码必须为 'toorg' 或 'fromorg'。",
                                        "ComplexPropertyService_ORL_7", "bos-designer-ai", new Object[0]);
                            }

                            // 校验关联组织字段存在
                            String targetKey = resolveOrgFieldKey(orgMap, orgFieldMap, ctx.entityMetadata);
                            // The target is resolved by Org.Id first, then Org.Number. When both
                            // fail, the message shows the Id if present, otherwise the Number.
                            // targetKey is the field's own key, so the self-reference check below
                            // still catches a source pointing at itself when the input named it by
                            // Id.
                            if (targetKey == null) {
                                String orgId = toStr(orgMap.get("Id"));
                                String orgNumber = toStr(orgMap.get("Number"));
                                String hint = StringUtils.isNotBlank(orgId) ? orgId : orgNumber;
                                return String.format(
                                        ResManager.loadKDString("关联组织字段不存在: %1$s。",
                                                "ComplexPropertyService_ORL_8", "bos-designer-ai", new Object[0]), hint);
                            }

                            // 校验源组织字段不能与关联组织字段相同
                            if (orgFieldKey.equalsIgnoreCase(targetKey)) {
                                return String.format(
                                        ResManager.loadKDString(
                                                "源组织字段 %1$s 不能与关联组织字段 %2$s 相同。",
                                                "ComplexPropertyService_ORL_9", "bos-designer-ai", new Object[0]),
                                        orgFieldKey, targetKey);
                            }

                            // 记录映射用于循环检测（源 → 目标）
                            batchRelationMap.put(orgFieldKey.toLowerCase(), targetKey.toLowerCase());
                        }
                    }

                    // 4. 循环检测（批次内 + 批次外已有配置）
                    String circularErr = checkCircularRelations(batchRelationMap, orgFieldMap, ctx.entityMetadata);
                    if (circularErr != null) {
                        return circularErr;
                    }

                    // 5. Layer 2：写入/覆盖字段级 orgRelation
                    for (Map<String, Object> item : orgRelationItems) {
                        // Writing starts only after all checks passed, so a failure anywhere
                        // leaves every field unchanged. The source field lookup cannot miss here
                        // because the same key was validated above.
                        String orgFieldKey = toStr(item.get("OrgFieldKey"));
                        OrgField sourceField = orgFieldMap.get(orgFieldKey.toLowerCase());

                        Map<String, Object> typeMap = (Map<String, Object>) item.get("Type");
                        Map<String, Object> orgMap = (Map<String, Object>) item.get("Org");
                        Map<String, Object> directMap = (Map<String, Object>) item.get("Direct");

                        // Type alone decides between write and clear, because validation already
                        // forced Org and Direct to match its presence.
                        boolean hasContent = typeMap != null && !typeMap.isEmpty();

                        // The two helpers below change the caller's maps in place, filling
                        // Display, Id, Number and Name before the maps are turned into relation
                        // objects.
                        if (hasContent) {
                            // Display 为空时补全
                            ensureDirectDisplay(directMap);
                            // Org.Id / Org.Number / Org.Name 缺失时从字段补全
                            ensureOrgInfo(orgMap, orgFieldMap, ctx.entityMetadata);

                            // 构建 Layer 2 OrgRelationItem 并设置到字段
                            OrgRelationItem fieldItem = new OrgRelationItem();
                            fieldItem.setType(buildRelationType(typeMap));
                            fieldItem.setOrg(buildRelationOrg(orgMap));
                            fieldItem.setDirect(buildRelationDirect(directMap));

                            // The field gets a new single-element list that replaces whatever it
                            // held, so each field carries one relation after this method writes
                            // it.
                            List<OrgRelationItem> fieldRelation = new ArrayList<>();
                            fieldRelation.add(fieldItem);
                            sourceField.setOrgRelation(fieldRelation);
                        } else {
                            // Type 为空 → 清除该字段已有配置
                            sourceField.setOrgRelation(null);
                        }
                    }

                    // 6. Layer 1：从全量 orgFieldMap 重建聚合标记
                    List<OrgRelationConfig> entityLevelList = new ArrayList<>();
                    // The summary is rebuilt from every org field, not only those in this request,
                    // which is how untouched fields keep their relations in the merge. Each field
                    // contributes its last relation, and an empty result is stored as null rather
                    // than as an empty list.
                    for (OrgField orgField : orgFieldMap.values()) {
                        List<OrgRelationItem> relations = orgField.getOrgRelation();
                        if (relations != null && !relations.isEmpty()) {
                            entityLevelList.add(buildConfigFromFieldRelation(
                                    relations.get(relations.size() - 1), orgField));
                        }
                    }
                    billEntity.setOrgRelationConfigList(
                            entityLevelList.isEmpty() ? null : entityLevelList);

                    return null;
                });
    }

    /**
     * 清空所有委托关系（Layer 2 字段级 + Layer 1 实体级聚合标记）。
     */
    private static String clearAllOrgRelations(EntityMetadata entityMetadata, BillEntity billEntity) {
        billEntity.setOrgRelationConfigList(null);
        // Every OrgField among the entity items is reset, whether or not it held a relation. The
        // null return lets the caller's callback report success.
        for (EntityItem<?> entityItem : entityMetadata.getItems()) {
            if (entityItem instanceof OrgField) {
                ((OrgField) entityItem).setOrgRelation(null);
            }
        }
        return null;
    }

    /**
     * 构建组织字段索引：以 OrgField.key（小写）为键。
     */
    private static Map<String, OrgField> buildOrgFieldMap(EntityMetadata entityMetadata) {
        Map<String, OrgField> map = new HashMap<>();
        for (EntityItem<?> entityItem : entityMetadata.getItems()) {
            if (entityItem instanceof OrgField) {
                OrgField orgField = (OrgField) entityItem;
                // Fields with blank keys are skipped, and keys equal ignoring case collapse to the
                // later field.
                if (StringUtils.isNotBlank(orgField.getKey())) {
                    map.put(orgField.getKey().toLowerCase(), orgField);
                }
            }
        }
        return map;
    }

    /**
     * 获取主业务组织字段的 Key。
     *
     * <p>通过 BillEntity.getMainOrg() 获取主业务组织 ID，
     * 然后从 EntityMetadata 中查找对应的 EntityItem；找不到组织字段时返回空串。
     */
    private static String getMainOrgKey(EntityMetadata entityMetadata, BillEntity billEntity) {
        String mainOrgId = billEntity.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgId)) {
            EntityItem<?> mainOrgItem = entityMetadata.getItemById(mainOrgId);
            // The main org is stored as an item id. An id that resolves to an item other than an
            // OrgField also yields the empty string.
            if (mainOrgItem instanceof OrgField) {
                return ((OrgField) mainOrgItem).getKey();
            }
        }
        return "";
    }

    /**
     * 解析关联组织字段的 Key。使用 Org.Id 优先，Org.Number 兜底。
     *
     * @return 组织字段 Key，找不到时返回 null
     */
    private static String resolveOrgFieldKey(
            Map<String, Object> orgMap,
            Map<String, OrgField> orgFieldMap,
            EntityMetadata entityMetadata) {
        String orgId = toStr(orgMap.get("Id"));
        if (StringUtils.isNotBlank(orgId)) {
            // 优先按 Id 查找
            EntityItem<?> item = entityMetadata.getItemById(orgId);
            // The Id must resolve to an OrgField. An id pointing at another kind of item falls
            // through to the Number lookup.
            if (item instanceof OrgField) {
                return item.getKey();
            }
        }
        // 兜底按 Number（OrgField.key）查找
        String orgNumber = toStr(orgMap.get("Number"));
        // Number is matched ignoring case, but the returned key keeps the field's own casing:
        // Number "SettleOrg" against field key "settleorg" returns "settleorg".
        if (StringUtils.isNotBlank(orgNumber) && orgFieldMap.containsKey(orgNumber.toLowerCase())) {
            return orgFieldMap.get(orgNumber.toLowerCase()).getKey();
        }
        return null;
    }

    /**
     * 确保 Org 包含 Id、Number 和 Name。缺失时从 OrgField 补全。
     */
    private static void ensureOrgInfo(
            Map<String, Object> orgMap,
            Map<String, OrgField> orgFieldMap,
            EntityMetadata entityMetadata) {
        // When the target cannot be resolved, the map is left as it is; entries that reach this
        // point have already passed that check.
        String resolvedKey = resolveOrgFieldKey(orgMap, orgFieldMap, entityMetadata);
        if (resolvedKey != null) {
            OrgField targetField = orgFieldMap.get(resolvedKey.toLowerCase());
            if (targetField != null) {
                // putIfAbsent keeps values the caller supplied and fills only missing or null
                // entries. Name uses the field's name text, or an empty string when the field has
                // none.
                orgMap.putIfAbsent("Id", targetField.getId());
                orgMap.putIfAbsent("Number", targetField.getKey());
                orgMap.putIfAbsent("Name", targetField.getName() != null ? targetField.getName().toString() : "");
            }
        }
    }

    /**
     * 确保 Direct 中包含 Display（仅当缺失或为空时按 Index 生成）。
     */
    private static void ensureDirectDisplay(Map<String, Object> directMap) {
        if (directMap == null) {
            return;
        }
        // Display is generated only for toorg and fromorg; any other Index leaves the map
        // unchanged, though validation admits only those two here.
        String index = toStr(directMap.get("Index"));
        // 仅当 Display 未提供或为空时自动生成
        if (!directMap.containsKey("Display") || StringUtils.isBlank(directMap.get("Display"))) {
            if ("toorg".equals(index)) {
                directMap.put("Display", ResManager.loadKDString(
                        "本组织是受托方",
                        "ComplexPropertyService_ORL_10", "bos-designer-ai", new Object[0]));
            } else if ("fromorg".equals(index)) {
                directMap.put("Display", ResManager.loadKDString(
                        "本组织是委托方",
                        "ComplexPropertyService_ORL_11", "bos-designer-ai", new Object[0]));
            }
        }
    }

    /**
     * 循环检测：不能形成组织相互配置委托关系。
     *
     * <p>检测两类循环：
     * <ol>
     *   <li>批次内双向：本次请求同时配置了 A→B 和 B→A</li>
     *   <li>本批次配置的源字段，与已有委托关系形成反向对</li>
     * </ol>
     *
     * @param batchRelationMap 本次配置的源→目标映射（key 和 value 均为小写组织字段 Key）
     * @param orgFieldMap      所有组织字段索引
     * @param entityMetadata   实体元数据
     * @return 错误信息，无循环返回 null
     */
    private static String checkCircularRelations(
            Map<String, String> batchRelationMap,
            Map<String, OrgField> orgFieldMap,
            EntityMetadata entityMetadata) {

        // 类型 1：批次内双向循环检测
        // 遍历批次内每条 A→B，检查是否有 B→A
        for (Map.Entry<String, String> entry : batchRelationMap.entrySet()) {
            // Pass one, worked example: batch {a→b, b→a}. Visiting a, batchRelationMap.get("b")
            // returns "a", which equals src, so the call fails. Names fall back to the key when
            // the field or its name is missing, and the message names the target first.
            String src = entry.getKey();
            String tgt = entry.getValue();
            String tgtTarget = batchRelationMap.get(tgt);
            if (tgtTarget != null && tgtTarget.equals(src)) {
                // 构建清晰的错误信息
                OrgField srcField = orgFieldMap.get(src);
                OrgField tgtField = orgFieldMap.get(tgt);
                String srcName = srcField != null && srcField.getName() != null ? srcField.getName().toString() : src;
                String tgtName = tgtField != null && tgtField.getName() != null ? tgtField.getName().toString() : tgt;
                return String.format(
                        ResManager.loadKDString(
                                "%1$s(%2$s) 中已配 %3$s(%4$s) 的委托关系，禁止组织相互配置委托关系。",
                                "ComplexPropertyService_ORL_12", "bos-designer-ai", new Object[0]),
                        tgtName, tgt, srcName, src);
            }
        }

        // 类型 2：本批次配置与已有委托关系形成反向对
        // 遍历批次内每条 A→B：若 B 不在本批次中，且已有配置 B→A
        for (Map.Entry<String, String> entry : batchRelationMap.entrySet()) {
            // Pass two, worked example: batch {a→b}, b absent from the batch, and b's last stored
            // relation has Org Number "A". equalsIgnoreCase matches it to "a", so the call fails.
            // Only two-field reversals are checked: a chain a→b, b→c, c→a passes both loops.
            String src = entry.getKey();
            String tgt = entry.getValue();

            // 目标字段在本批次中会被覆盖，其已有配置不参与检测
            if (!batchRelationMap.containsKey(tgt)) {
                // A target that is also a source in this batch will have its relation replaced, so
                // its stored value is ignored. Stored b→a with batch {a→b, b→c} is therefore
                // accepted.
                OrgField tgtField = orgFieldMap.get(tgt);
                if (tgtField != null) {
                    List<OrgRelationItem> existingRelation = tgtField.getOrgRelation();
                    if (existingRelation != null && !existingRelation.isEmpty()) {
                        // Only the last stored relation of the target is considered, matching the
                        // entry the summary rebuild uses.
                        OrgRelationItem existRel = existingRelation.get(existingRelation.size() - 1);
                        OrgRelationItemOrg existOrg = existRel.getOrg();
                        if (existOrg != null) {
                            // 已有 B→Y，检查 Y 是否为当前源 src（反向循环）
                            String existOrgKey = existOrg.getNumber();
                            // The stored Org Number is compared as a field key. Relations written
                            // by this method carry the target key there whenever the caller gave
                            // no Number, because ensureOrgInfo fills it.
                            if (src.equalsIgnoreCase(existOrgKey)) {
                                OrgField srcField = orgFieldMap.get(src);
                                String srcName = srcField != null && srcField.getName() != null ? srcField.getName().toString() : src;
                                String tgtName = tgtField.getName() != null ? tgtField.getName().toString() : tgt;
                                return String.format(
                                        ResManager.loadKDString(
                                                "%1$s(%2$s) 中已配 %3$s(%4$s) 的委托关系，禁止组织相互配置委托关系。",
                                                "ComplexPropertyService_ORL_12", "bos-designer-ai", new Object[0]),
                                        tgtName, tgt, srcName, src);
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

}
