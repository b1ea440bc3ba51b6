/*
 * Edits and lists the complex design-time properties of form fields: organization view schemes,
 * delegation relations between organization fields, assistant data groups, and checks on basedata
 * display property values. Each public method loads a MetaPropertyService.MetaContext for a form
 * number and finds the field by element key. It then either reads options from the org or query
 * services, or changes the field metadata in place. Setters run their logic in a callback passed
 * to withField or withMainEntity; the callback returns a localized error message to reject the
 * change, or null once the change has been applied. List methods never throw: any exception is
 * logged and whatever was collected so far is returned.
 */
package kd.bos.designer.property.setting;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.org.OrgRelationConfig;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Stateless holder of static methods; the only shared state is the logger and the display
 * whitelists, which this code only reads.
 */
public final class ComplexPropertyService {

    private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);

    // ==================== 显示属性 ====================

    private static final String[] DISPLAY_PROP_CONNECTORS = {",", " ", "_", "/"};

    /**
     * Single display property names accepted for every basedata field; validateDisplayPropValue
     * copies this set before extending it, so the shared set is left unchanged.
     */
    private static final Set<String> BASE_DISPLAY_FIELDS;
    /**
     * Extra single display names added for assistant fields and for base entities whose inherit
     * path contains the tree template.
     */
    private static final Set<String> TREE_DISPLAY_FIELDS;
    /**
     * Extra single display names added for organization fields and for the two base entity ids
     * checked in validateDisplayPropValue.
     */
    private static final Set<String> ORG_DISPLAY_FIELDS;

    /**
     * Returns the view schemes for the org functions of an OrgField as id/number/name string maps;
     * a form or field that cannot be resolved, or is not an OrgField, yields an empty list.
     */
    public static List<Map<String, String>> listOrgViewSchemes(String formNumber, String elementKey) {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null || ctx.entityMetadata == null) {
                return result;
            }
            Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
            if (!(field instanceof OrgField)) {
                return result;
            }
            OrgField orgField = (OrgField) field;
            String orgFuncs = orgField.getOrgFuncs();
            // Schemes are offered per org function string, so the candidate list changes whenever
            // the field's OrgFuncs changes.
            List<Map<String, Object>> schemes = OrgUnitServiceHelper.getViewSchemaByType(orgFuncs);
            if (schemes != null) {
                for (Map<String, Object> scheme : schemes) {
                    Map<String, String> item = new HashMap<>(4);
                    item.put("id", String.valueOf(scheme.get("id")));
                    item.put("number", String.valueOf(scheme.get("number")));
                    Object nameObj = scheme.get("name");
                    // A missing name becomes an empty string so callers always get a non-null
                    // name, while id and number go through String.valueOf.
                    item.put("name", nameObj != null ? String.valueOf(nameObj) : "");
                    result.add(item);
                }
            }
        } catch (Exception e) {
            // The exception is swallowed after logging, so callers cannot tell a failure from a
            // field that has no schemes.
            logger.error("listOrgViewSchemes error, formNumber={}, elementKey={}",
                    sanitizeLogParam(formNumber), sanitizeLogParam(elementKey), e);
        }
        return result;
    }

    /**
     * Sets the view scheme of an OrgField by scheme number and checks it against the schemes of
     * the field's current org functions; a blank number resets the field to an empty
     * OrgViewSchemeProp.
     */
    public static PropertyResult setOrgViewScheme(String formNumber, String elementKey, String viewSchemeNumber) {
        return withField(formNumber, elementKey, "OrgViewScheme", (ctx, field) -> {
            if (!(field instanceof OrgField)) {
                return ResManager.loadKDString("该字段不是组织字段，无法设置视图方案。",
                        "ComplexPropertyService_OVS_0", "bos-designer-ai");
            }
            OrgField orgField = (OrgField) field;
            if (StringUtils.isBlank(viewSchemeNumber)) {
                orgField.setOrgViewScheme(new OrgViewSchemeProp());
                return null;
            }
            String orgFuncs = orgField.getOrgFuncs();
            // OrgFuncs is required only when setting a scheme, because the clearing path above
            // returns before this check.
            if (StringUtils.isBlank(orgFuncs)) {
                return ResManager.loadKDString("组织字段未设置组织职能，无法设置视图方案。请先设置 OrgFuncs。",
                        "ComplexPropertyService_OVS_1", "bos-designer-ai");
            }
            List<Map<String, Object>> schemes = OrgUnitServiceHelper.getViewSchemaByType(orgFuncs);
            Map<String, Object> matched = null;
            // The number is trimmed for matching, so " 01 " matches a scheme numbered "01", while
            // the error message shows the value as given.
            String trimmedNumber = viewSchemeNumber.trim();
            if (schemes != null) {
                for (Map<String, Object> scheme : schemes) {
                    // Scheme numbers are compared as strings and case-sensitively; the first
                    // matching scheme wins.
                    if (trimmedNumber.equals(String.valueOf(scheme.get("number")))) {
                        matched = scheme;
                        break;
                    }
                }
            }
            if (matched == null) {
                return String.format(ResManager.loadKDString(
                        "视图方案编码 '%1$s' 不存在于当前组织职能 '%2$s' 的可选视图方案列表中。",
                        "ComplexPropertyService_OVS_2", "bos-designer-ai"), viewSchemeNumber, orgFuncs);
            }
            // A new prop is built from the matched scheme, so id, number and name always come from
            // the service rather than from the caller.
            OrgViewSchemeProp prop = new OrgViewSchemeProp();
            prop.setNumber(String.valueOf(matched.get("number")));
            prop.setName(String.valueOf(matched.get("name")));
            prop.setId(String.valueOf(matched.get("id")));
            orgField.setOrgViewScheme(prop);
            return null;
        });
    }

    // ==================== 委托关系 (OrgRelation) ====================

    public static PropertyResult setOrgRelation(String formNumber, String elementKey, Map<String, Object> relationData) {
        // Sets or clears the single delegation relation of an organization field on a bill entity,
        // then rebuilds the entity-level relation list from all organization fields. relationData
        // carries Type, Org and Direct maps; a null or empty map clears the relation.
        return withMainEntity(formNumber, ResManager.loadKDString("委托关系",
                        "ComplexPropertyService_OR_0", "bos-designer-ai"),
                (ctx, mainEntity) -> {
            if (!(mainEntity instanceof BillEntity)) {
                return ResManager.loadKDString("主实体不是单据实体，无法设置委托关系。",
                        "ComplexPropertyService_OR_1", "bos-designer-ai");
            }
            BillEntity billEntity = (BillEntity) mainEntity;

            Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
            if (field == null) {
                return String.format(ResManager.loadKDString("未找到字段: %1$s。",
                                "ComplexPropertyService_13", "bos-designer-ai"), elementKey);
            }
            if (!(field instanceof OrgField)) {
                return ResManager.loadKDString("该字段不是组织字段，无法设置委托关系。",
                        "ComplexPropertyService_OR_2", "bos-designer-ai");
            }
            OrgField orgField = (OrgField) field;

            // Clearing runs before the main-organization check, so a relation can always be
            // removed, even from the main business organization field.
            if (relationData == null || relationData.isEmpty()) {
                orgField.setOrgRelation(null);
                rebuildEntityOrgRelationList(ctx.entityMetadata, billEntity);
                return null;
            }

            // ---- 校验：不能关联主业务组织 ----
            String mainOrgKey = getMainOrgKey(ctx.entityMetadata, billEntity);
            // The comparison ignores case, so element key "Org" is rejected when the main org key
            // is "org".
            if (StringUtils.isNotBlank(mainOrgKey) && mainOrgKey.equalsIgnoreCase(elementKey)) {
                return String.format(ResManager.loadKDString(
                                "主业务组织 %1$s 不允许配置委托关系。",
                                "ComplexPropertyService_ORL_5", "bos-designer-ai"),
                        elementKey);
            }

            // These are unchecked casts: a value under Type, Org or Direct that is not a map
            // throws ClassCastException out of the callback.
            Map<String, Object> typeMap = (Map<String, Object>) relationData.get("Type");
            Map<String, Object> orgMap = (Map<String, Object>) relationData.get("Org");
            Map<String, Object> directMap = (Map<String, Object>) relationData.get("Direct");

            // Required parts are checked in the order Type, Direct, Org, so only the first missing
            // one is reported.
            if (typeMap == null || typeMap.isEmpty()) {
                return ResManager.loadKDString("请选择业务协作类型。",
                        "ComplexPropertyService_OR_3", "bos-designer-ai");
            }
            if (directMap == null || directMap.isEmpty()) {
                return ResManager.loadKDString("请选择业务协作关系方向。",
                        "ComplexPropertyService_OR_4", "bos-designer-ai");
            }
            if (orgMap == null || orgMap.isEmpty()) {
                return ResManager.loadKDString("请选择关联组织字段。",
                        "ComplexPropertyService_OR_5", "bos-designer-ai");
            }

            String directIndex = toStr(directMap.get("Index"));
            // The direction Index must be exactly "toorg" or "fromorg"; the check is
            // case-sensitive, so "ToOrg" is refused.
            if (!"toorg".equals(directIndex) && !"fromorg".equals(directIndex)) {
                return ResManager.loadKDString("协作方向编码必须为 'toorg' 或 'fromorg'。",
                        "ComplexPropertyService_ORL_7", "bos-designer-ai");
            }

            Map<String, OrgField> orgFieldMap = buildOrgFieldMap(ctx.entityMetadata);
            // ---- 校验目标组织字段有效性 ----
            String targetKey = resolveOrgFieldKey(orgMap, orgFieldMap, ctx.entityMetadata);
            if (targetKey == null) {
                // The error names the Org Id when it is not blank and falls back to its Number
                // otherwise.
                String hint = StringUtils.isNotBlank(toStr(orgMap.get("Id")))
                        ? toStr(orgMap.get("Id"))
                        : toStr(orgMap.get("Number"));
                return String.format(ResManager.loadKDString(
                                "关联组织字段不存在: %1$s。",
                                "ComplexPropertyService_ORL_8", "bos-designer-ai"),
                        hint);
            }

            // ---- 校验目标组织不能等于源字段 ----
            if (elementKey.equalsIgnoreCase(targetKey)) {
                return String.format(ResManager.loadKDString(
                                "源组织字段 %1$s 不能与关联组织字段 %2$s 相同。",
                                "ComplexPropertyService_ORL_9", "bos-designer-ai"),
                        elementKey, targetKey);
            }

            // ---- 校验目标组织未反向关联本字段 ----
            OrgField targetField = orgFieldMap.get(targetKey.toLowerCase());
            // The target field is looked up by its lowercased key, and the reverse-relation check
            // runs only when that lookup finds it.
            if (targetField != null) {
                List<OrgRelationItem> targetRelations = targetField.getOrgRelation();
                if (targetRelations != null && !targetRelations.isEmpty()) {
                    // Only the target's first relation is inspected, which matches the
                    // one-relation-per-field list written below. For example, if field b already
                    // delegates to org number "a" and field a now targets b, the change is
                    // rejected as mutual delegation.
                    OrgRelationItem existRel = targetRelations.get(0);
                    if (existRel.getOrg() != null && elementKey.equalsIgnoreCase(existRel.getOrg().getNumber())) {
                        // Display names fall back to the field keys when a field has no name.
                        String tgtName = targetField.getName() != null ? targetField.getName().toString() : targetKey;
                        String srcName = orgField.getName() != null ? orgField.getName().toString() : elementKey;
                        return String.format(ResManager.loadKDString(
                                        "%1$s(%2$s) 中已配 %3$s(%4$s) 的委托关系，禁止组织相互配置委托关系。",
                                        "ComplexPropertyService_ORL_12", "bos-designer-ai"),
                                tgtName, targetKey, srcName, elementKey);
                    }
                }
            }

            // ---- 配置完整性校验通过后，再补全显示关联信息 ----
            ensureDirectDisplay(directMap);
            ensureOrgInfo(orgMap, orgFieldMap, ctx.entityMetadata);

            OrgRelationItem item = new OrgRelationItem();
            item.setType(buildRelationType(typeMap));
            item.setOrg(buildRelationOrg(orgMap));
            item.setDirect(buildRelationDirect(directMap));

            // The field always ends up with a one-element list, which replaces any earlier
            // relation instead of adding to it.
            List<OrgRelationItem> fieldRelation = new ArrayList<>();
            fieldRelation.add(item);
            orgField.setOrgRelation(fieldRelation);

            // The entity-level list is rebuilt after every set or clear, so it always mirrors the
            // relations held on the fields.
            rebuildEntityOrgRelationList(ctx.entityMetadata, billEntity);
            return null;
        });
    }

    /**
     * 从实体所有 OrgField 重建 BillEntity.OrgRelationConfigList
     */
    private static void rebuildEntityOrgRelationList(EntityMetadata entityMetadata, BillEntity billEntity) {
        // Walks every organization field and builds one config from the first relation of each
        // field that has one; fields without relations contribute nothing.
        Map<String, OrgField> orgFieldMap = buildOrgFieldMap(entityMetadata);
        List<OrgRelationConfig> entityLevelList = new ArrayList<>();
        for (OrgField of : orgFieldMap.values()) {
            List<OrgRelationItem> relations = of.getOrgRelation();
            if (relations != null && !relations.isEmpty()) {
                entityLevelList.add(buildConfigFromFieldRelation(relations.get(0), of));
            }
        }
        // An empty result is stored as null rather than as an empty list, so removing the last
        // relation removes the entity-level config entirely.
        billEntity.setOrgRelationConfigList(entityLevelList.isEmpty() ? null : entityLevelList);
    }

    // ==================== 辅助资料类型 ====================

    public static List<Map<String, String>> listAsstTypes(String formNumber, String elementKey) {
        // Lists the assistant data groups that an AssistantField can use, as id/number/name maps,
        // restricted to children of the parent field's group when a parent assistant field is set.
        List<Map<String, String>> result = new ArrayList<>();
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null || ctx.entityMetadata == null) {
                return result;
            }
            Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
            if (!(field instanceof AssistantField)) {
                return result;
            }
            AssistantField asstField = (AssistantField) field;
            QFilter[] filters = null;
            String asstParentId = asstField.getAsstParentId();
            if (StringUtils.isNotBlank(asstParentId)) {
                EntityItem<?> parentItem = ctx.entityMetadata.getItemById(asstParentId);
                // The parent filter applies only when the parent item is itself an AssistantField
                // with a non-blank type id that parses as a long. For example, "1234" filters on
                // parent = 1234L; otherwise filters stays null and all groups are queried.
                if (parentItem instanceof AssistantField) {
                    String parentTypeId = ((AssistantField) parentItem).getAsstTypeId();
                    if (StringUtils.isNotBlank(parentTypeId)) {
                        try {
                            Long parentGroupId = Long.valueOf(parentTypeId);
                            filters = new QFilter[] { new QFilter("parent", "=", parentGroupId) };
                        } catch (NumberFormatException e) {
                            // Not a numeric ID, skip parent filter
                            logger.debug("listAsstTypes: invalid parentTypeId={}, skip parent filter", parentTypeId);
                        }
                    }
                }
            }
            DynamicObjectCollection coll = QueryServiceHelper.query(
                    "bos_assistantdatagroup",
                    "id,number,name",
                    filters);
            if (coll != null) {
                for (DynamicObject obj : coll) {
                    Map<String, String> item = new HashMap<>(4);
                    item.put("id", obj.getString("id"));
                    item.put("number", obj.getString("number"));
                    String name = obj.getString("name");
                    // Null group names become empty strings so every map has a non-null name.
                    item.put("name", name != null ? name : "");
                    result.add(item);
                }
            }
        } catch (Exception e) {
            logger.error("listAsstTypes error, formNumber={}, elementKey={}",
                    sanitizeLogParam(formNumber), sanitizeLogParam(elementKey), e);
        }
        return result;
    }

    /**
     * Sets the assistant data group of an AssistantField by group id and copies the group's number
     * and business cloud number; a blank id clears all three values to null.
     */
    public static PropertyResult setAsstTypeId(String formNumber, String elementKey, String asstTypeId) {
        return withField(formNumber, elementKey, "AsstTypeId", (ctx, field) -> {
            if (!(field instanceof AssistantField)) {
                return ResManager.loadKDString("该字段不是辅助资料字段，无法设置辅助资料类型。",
                        "ComplexPropertyService_AT_0", "bos-designer-ai");
            }
            AssistantField asstField = (AssistantField) field;
            if (StringUtils.isBlank(asstTypeId)) {
                asstField.setAsstTypeId(null);
                asstField.setAsstTypeNumber(null);
                asstField.setAsstCloudNumber(null);
                return null;
            }
            String newId = asstTypeId.trim();
            // 不修改
            String oldId = asstField.getAsstTypeId();
            // An unchanged id returns early without a query, so in that case the stored number and
            // cloud number are not refreshed.
            if (newId.equals(oldId)) {
                return null;
            }
            // Looks the group up by the trimmed id; an empty result rejects the change and reports
            // the id as the caller gave it.
            DynamicObjectCollection coll = QueryServiceHelper.query(
                    "bos_assistantdatagroup",
                    "id,number,name,fbizcloudid.number",
                    new QFilter[] {new QFilter("id", "=", newId)});
            if (coll == null || coll.isEmpty()) {
                return String.format(ResManager.loadKDString("辅助资料分组不存在: %1$s。",
                        "ComplexPropertyService_AT_1", "bos-designer-ai"), asstTypeId);
            }
            DynamicObject group = coll.get(0);
            asstField.setAsstTypeId(newId);
            asstField.setAsstTypeNumber(group.getString("number"));

            String cloudNumber = group.getString("fbizcloudid.number");
            // A missing cloud number is stored as an empty string, unlike the clearing path above,
            // which stores null.
            asstField.setAsstCloudNumber(cloudNumber != null ? cloudNumber : "");
            return null;
        });
    }

    // ==================== 显示属性 ====================

    /**
     * 校验显示属性值是否合法
     * <p>
     * 规则：
     * 1. 单个字段：必须在基础字段白名单中（根据字段类型和对应树型模板动态扩展）；
     * 2. 组合字段：只支持 number 和 name 的组合。
     */
    private static String validateDisplayPropValue(String value, AbstractBasedataField<?> bdField, MetaPropertyService.MetaContext ctx) {
        // Blank values are rejected first, before any whitelist is built.
        if (StringUtils.isBlank(value)) {
            return ResManager.loadKDString("显示属性值不能为空。",
                    "ComplexPropertyService_DP_0", "bos-designer-ai");
        }

        // 根据字段子类类型和基础实体ID动态构建当前字段允许的单个属性集合
        Set<String> allowedSingleFields = new HashSet<>(BASE_DISPLAY_FIELDS);
        String baseEntityId = bdField.getBaseEntityId();
        // Organization fields and the two listed base entity ids get the org names; otherwise
        // assistant fields, or bases that inherit the tree template, get the tree names. The
        // branches are exclusive, so a field never gets both sets, and isBaseTreeTpl's query runs
        // only for fields that are neither organization nor assistant fields.
        if (bdField instanceof OrgField
                || "73f9bf0200001dac".equals(baseEntityId)
                || "PKJP6FA0=V1".equals(baseEntityId)) {
            allowedSingleFields.addAll(ORG_DISPLAY_FIELDS);
        } else if (bdField instanceof AssistantField) {
            allowedSingleFields.addAll(TREE_DISPLAY_FIELDS);
        } else if (isBaseTreeTpl(baseEntityId)) {
            allowedSingleFields.addAll(TREE_DISPLAY_FIELDS);
        }

        // 单个字段校验
        if (allowedSingleFields.contains(value)) {
            return null;
        }

        // 括号组合格式校验：field1(field2)
        if (value.endsWith(")")) {
            int parenIdx = value.indexOf('(');
            if (parenIdx > 0) {
                String field1 = value.substring(0, parenIdx);
                // 去掉末尾的右括号
                String field2 = value.substring(parenIdx + 1, value.length() - 1);
                return validateComboFields(field1, field2);
            }
        }
        // 分隔符组合格式校验
        for (String conn : DISPLAY_PROP_CONNECTORS) {
            // Each separator needs a non-empty part on both sides. With "name_number", "," and " "
            // are absent and "_" sits at index 4, which gives "name" and "number", and the value
            // is accepted.
            int idx = value.indexOf(conn);
            if (idx > 0 && idx < value.length() - 1) {
                String field1 = value.substring(0, idx);
                String field2 = value.substring(idx + conn.length());
                if (isValidCombo(field1, field2)) {
                    return null;
                }
            }
        }

        // The error lists this field's allowed single names, so its content depends on the field
        // type.
        return String.format(ResManager.loadKDString("显示属性值 '%1$s' 不合法。允许的单字段: %2$s；组合字段仅支持 number 和 name 的组合（用逗号/空格/下划线/斜杠/括号连接）。",
                        "ComplexPropertyService_DP_1", "bos-designer-ai"),
                value, allowedSingleFields);
    }

    /**
     * 校验组合字段的两个部分（括号/分隔符格式）
     */
    private static String validateComboFields(String field1, String field2) {
        if (isValidCombo(field1, field2)) {
            return null;
        }
        return String.format(ResManager.loadKDString("组合显示属性仅支持 number 和 name 的组合，当前为 '%1$s' 和 '%2$s'。",
                        "ComplexPropertyService_DP_3", "bos-designer-ai"), field1, field2);
    }

    /**
     * Accepts exactly the pair number and name, in either order and case-sensitively; a pair such
     * as number and number is refused.
     */
    private static boolean isValidCombo(String field1, String field2) {
        return ("number".equals(field1) && "name".equals(field2))
                || ("name".equals(field1) && "number".equals(field2));
    }

    /**
     * 判断 formMeta 的 inheritPath 是否包含基础资料树型模板
     * {@code b0d31cea000001ac}
     */
    private static boolean isBaseTreeTpl(String baseEntityId) {
        // Blank ids skip the query and count as not tree-based.
        if (StringUtils.isBlank(baseEntityId)) {
            return false;
        }
        try {
            DynamicObject obj = QueryServiceHelper.queryOne(
                    "bos_formmeta", "inheritpath",
                    new QFilter[]{new QFilter("id", "=", baseEntityId)});
            if (obj != null) {
                String inheritPath = obj.getString("inheritpath");
                if (StringUtils.isNotBlank(inheritPath)) {
                    // inheritpath is read as a comma-separated list with each entry trimmed, so
                    // "x, b0d31cea000001ac" matches.
                    for (String path : inheritPath.split(",")) {
                        if ("b0d31cea000001ac".equals(path.trim())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Query failures are logged without the exception and treated as not tree-based, so
            // the field simply gets no tree display names.
            logger.warn("isBaseTreeTpl check failed for baseEntityId={}", sanitizeLogParam(baseEntityId));
        }
        return false;
    }
}
