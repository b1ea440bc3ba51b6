/*
 * Adds, edits, deletes and lists the operations stored on a form's main entity in designer
 * metadata, and reports which operation types a form may use. Each public method resolves the form
 * number to form metadata, then entity metadata, then the first entity item, which must be a
 * MainEntity. It then reads or changes that entity's operation list in memory and saves form and
 * entity metadata together. Incoming maps for plugins, validations and business rules are turned
 * into metadata objects by the helpers at the end. Outgoing objects are serialized back to maps.
 * Errors are returned as failed result objects, not thrown.
 */
package kd.bos.designer.property.operation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.OpBizRuleElement;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.entity.validation.CustValidation;
import kd.bos.metadata.entity.validation.DynamicValidation;
import kd.bos.metadata.entity.validation.GrpfieldsuniqueValidation;
import kd.bos.metadata.entity.validation.InProcessValidation;
import kd.bos.metadata.entity.validation.MustInputValidation;
import kd.bos.metadata.entity.validation.RefOtherOpValidation;
import kd.bos.metadata.entity.validation.RegexValidation;
import kd.bos.metadata.entity.validation.Validation;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

/**
 * Every member is static and the class keeps no per-call state; its only shared data are the
 * read-only lookup maps built in static initializers. Because each public call reloads metadata by
 * form number, two calls never share an in-memory entity, and changes reach storage only through
 * the save helpers.
 */
public class MetaOperationService {

    /**
     * Resource module passed to every ResManager.loadKDString call in this class, together with
     * the message key, to look up the user-facing message texts.
     */
    private static final String RES_MODULE = "bos-designer-ai";

    private static final Log logger = LogFactory.getLog(MetaOperationService.class);

    // 校验规则类型的包名前缀
    private static final String VALIDATION_TYPE_PREFIX = "kd.bos.metadata.entity.validation.";

    // 操作业务规则类型的包名前缀
    private static final String OP_BIZ_RULE_TYPE_PREFIX = "kd.bos.metadata.entity.operation.";

    /**
     * 权限项名称 → itemId 映射表
     */
    private static final Map<String, String> PERM_ITEM_NAME_TO_ID;

    static {
        // The keys are the strings that loadKDString returns when the class is initialized, so
        // resolvePermissionItemId only matches those exact texts. With 18 entries, a capacity of
        // 32 stays under the default resize threshold of 24.
        Map<String, String> map = new HashMap<>(32);
        // 标准CRUD权限
        map.put(ResManager.loadKDString("查看", "MetaOperationService_PERM_0", RES_MODULE), "47150e89000000ac");
        map.put(ResManager.loadKDString("新增", "MetaOperationService_PERM_1", RES_MODULE), "47156aff000000ac");
        map.put(ResManager.loadKDString("修改", "MetaOperationService_PERM_2", RES_MODULE), "4715a0df000000ac");
        map.put(ResManager.loadKDString("删除", "MetaOperationService_PERM_3", RES_MODULE), "4715e1f1000000ac");
        map.put(ResManager.loadKDString("提交", "MetaOperationService_PERM_4", RES_MODULE), "804f6478000000ac");
        map.put(ResManager.loadKDString("撤销", "MetaOperationService_PERM_5", RES_MODULE), "80513207000000ac");
        // 审核权限
        map.put(ResManager.loadKDString("审核", "MetaOperationService_PERM_6", RES_MODULE), "47162f66000000ac");
        map.put(ResManager.loadKDString("反审核", "MetaOperationService_PERM_7", RES_MODULE), "47165e8e000000ac");
        // 启用/禁用权限
        map.put(ResManager.loadKDString("启用", "MetaOperationService_PERM_8", RES_MODULE), "4730fc5d000000ac");
        map.put(ResManager.loadKDString("禁用", "MetaOperationService_PERM_9", RES_MODULE), "47160c2b000000ac");
        // 打印权限
        map.put(ResManager.loadKDString("打印", "MetaOperationService_PERM_10", RES_MODULE), "4730fc9e000000ac");
        // 导入/导出权限
        map.put(ResManager.loadKDString("引入", "MetaOperationService_PERM_11", RES_MODULE), "4730fc9f000003ae");
        map.put(ResManager.loadKDString("引出", "MetaOperationService_PERM_12", RES_MODULE), "4730fc9f000004ae");
        // 下推权限
        map.put(ResManager.loadKDString("下推", "MetaOperationService_PERM_13", RES_MODULE), "4730fc9f000002ae");
        // 分配权限
        map.put(ResManager.loadKDString("分配", "MetaOperationService_PERM_14", RES_MODULE), "80513208000000ac");
        map.put(ResManager.loadKDString("取消分配", "MetaOperationService_PERM_15", RES_MODULE), "80513209000000ac");
        // 其他权限
        map.put(ResManager.loadKDString("下载", "MetaOperationService_PERM_16", RES_MODULE), "4730fc9f000007ae");
        map.put(ResManager.loadKDString("打开首页", "MetaOperationService_PERM_17", RES_MODULE), "4730fc9d000000ac");
        // The wrapped map is read-only, so every caller shares the same name-to-id table for the
        // life of the class.
        PERM_ITEM_NAME_TO_ID = Collections.unmodifiableMap(map);
    }

    /**
     * 权限项自动填充：根据 permissionItemId/permissionItemName 解析最终的 itemId
     *
     * @param permissionItemId   用户传入的权限项ID（优先级高）
     * @param permissionItemName 用户传入的权限项名称（按名称反查）
     * @return 解析后的权限项ID，未找到返回null
     */
    static String resolvePermissionItemId(String permissionItemId, String permissionItemName) {
        // An explicit id always wins and is returned as given, without being checked against the
        // table. For example, id "X" with name "Y" returns "X", and "Y" is never looked up.
        if (StringUtils.isNotBlank(permissionItemId)) {
            return permissionItemId;
        }
        if (StringUtils.isNotBlank(permissionItemName)) {
            // Only the name is trimmed and the lookup is case-sensitive. An unknown name yields
            // null, which the add and update paths turn into an error that lists the valid names.
            return PERM_ITEM_NAME_TO_ID.get(permissionItemName.trim());
        }
        // When both inputs are blank the result is null. addOperation then leaves the permission
        // unset, while updateOperation clears any existing binding.
        return null;
    }

    /**
     * 将 permissionItemId 应用到 Operation 元数据
     * - itemId 非空: setPermissionItemId + 自动设置 permissionItem 对象
     * - itemId 为空: 清除权限绑定（设空字符串+null对象）
     */
    private static void applyPermissionItem(Operation op, String itemId) {
        // A null operation is ignored, so callers do not need to guard against it.
        if (op == null) {
            return;
        }
        // Blank covers both null and whitespace-only ids. Both clear the binding by storing an
        // empty id string and a null PermissionItem object.
        if (StringUtils.isBlank(itemId)) {
            // 显式清除
            op.setPermissionItemId("");
            op.setPermissionItem(null);
        } else {
            op.setPermissionItemId(itemId);
            PermissionItem pi = new PermissionItem();
            pi.setItemId(itemId);
            // Every bound permission item gets index "0", whatever the id.
            pi.setIndex("0");
            op.setPermissionItem(pi);
        }
    }

    /**
     * 获取所有权限项名称列表（用于错误提示）
     */
    private static String getAllPermItemNames() {
        // Joined with the Chinese enumeration comma for the error text. The order follows HashMap
        // iteration, not the order in which entries were added.
        return String.join("、", PERM_ITEM_NAME_TO_ID.keySet());
    }

    /**
     * 列出可用操作类型
     */
    public static OperationTypeListResult listAvailableOperationTypes(OperationTypeListParam param) {
        // Either a form number or a model type is enough. Only when both are missing (or the param
        // is null) does the call fail without touching metadata.
        if (param == null || (StringUtils.isBlank(param.getFormNumber())
                && StringUtils.isBlank(param.getModelType()))) {
            return OperationTypeListResult.fail(ResManager.loadKDString("表单编码和领域模型类型不能同时为空。", "MetaOperationService_92", RES_MODULE));
        }

        String formNumber = param.getFormNumber();
        try {
            // 1. 确定 modelType 和 formMetadata
            String modelType = param.getModelType();
            FormMetadata formMetadata = null;
            // With no model type supplied, the form must exist and be readable, because its model
            // type is the only source of one. Any failure here ends the call.
            if (StringUtils.isBlank(modelType)) {
                String formId = MetadataUtil.getFormIdByNumber(formNumber);
                if (StringUtils.isBlank(formId)) {
                    return OperationTypeListResult.fail(String.format(
                            ResManager.loadKDString("表单不存在: %1$s。", "MetaOperationService_1", RES_MODULE),
                            formNumber));
                }
                formMetadata = MetadataUtil.readFormMetadata(formId);
                if (formMetadata == null) {
                    return OperationTypeListResult.fail(String.format(
                            ResManager.loadKDString("读取表单元数据失败: %1$s。", "MetaOperationService_2", RES_MODULE),
                            formNumber));
                }
                modelType = formMetadata.getModelType();
            } else if (StringUtils.isNotBlank(formNumber)) {
                // 即使传了 modelType，若带了 formNumber 也尝试加载 formMetadata，用于构建 bizApps/entityNumber
                String formId = MetadataUtil.getFormIdByNumber(formNumber);
                // In this branch a missing form is not an error. formMetadata stays null, so the
                // app-number chain and entity-number filters end up empty or null.
                if (StringUtils.isNotBlank(formId)) {
                    formMetadata = MetadataUtil.readFormMetadata(formId);
                }
            }

            // 2. 参数化表单转换
            if (modelType != null && modelType.startsWith("ParameterFormModel")) {
                // Every model type that begins with ParameterFormModel is treated as
                // DynamicFormModel. For example, "ParameterFormModel" becomes "DynamicFormModel"
                // before its parent types are looked up.
                modelType = "DynamicFormModel";
            }

            // 3. 构建 设置领域模型集
            Set<String> modelTypes = new HashSet<>();
            if (StringUtils.isNotBlank(modelType)) {
                // The set returned by getParentDomainType is changed by the add call that follows,
                // so it must be modifiable. When modelType is blank, the set stays empty.
                modelTypes = DomainModelTypeFactory.getParentDomainType(modelType);
                modelTypes.add(modelType);
            }

            // 4. 构建 设置应用编码集
            List<String> appNumbers = new ArrayList<>(10);
            // Without form metadata, appNumbers stays empty and the filter gets no app restriction
            // from the form.
            if (formMetadata != null) {
                String bizAppId = formMetadata.getBizappId();
                if (StringUtils.isNotBlank(bizAppId)) {
                    // The list is filled starting with the form's own app and then each ancestor
                    // in turn, for example [own number, parent number, grandparent number].
                    collectParentAppNumbers(bizAppId, appNumbers);
                }
            }

            // 5. 构建 entityNumber
            String entityNumber = formMetadata != null ? formMetadata.getKey() : null;

            // 6. 确定 appId
            String serviceAppId = StringUtils.isNotBlank(param.getAppNumber())
                    ? param.getAppNumber()
                    : resolveServiceAppId(formMetadata);

            // 7. 加载操作类型
            OperationTypes opTypes = DMElementTypeServiceHelper.loadOperationTypes(serviceAppId);

            // 8. 过滤（appNumbers + modelTypes + entityNumber）
            opTypes = opTypes.filter(modelTypes, appNumbers, entityNumber);

            // 9. 排序
            opTypes.getOpTypes().sort(Comparator.comparingLong(OperationType::getSeq));

            // 10. 转换为 DTO
            List<OperationTypeDTO> dtoList = new ArrayList<>(opTypes.getOpTypes().size());
            // The operation types come from the app given in param.getAppNumber(), or else the
            // form's app, falling back to "bos". They are filtered by model types, app chain and
            // entity key, then sorted by seq in place, so the DTO list keeps ascending seq order.
            for (OperationType opType : opTypes.getOpTypes()) {
                // The type with id "option" is always left out of the returned list.
                if ("option".equals(opType.getId())) {
                    continue;
                }
                OperationTypeDTO dto = new OperationTypeDTO();
                dto.setId(opType.getId());
                // A missing name falls back to the id, and a missing description falls back to
                // that name. For example, id "save" with no name or description gives name "save"
                // and description "save".
                dto.setName(opType.getName() != null ? opType.getName().toString() : opType.getId());
                dto.setDesc(opType.getDesc() != null ? opType.getDesc().toString() : dto.getName());
                dto.setSeq(opType.getSeq());
                // A type counts as an entity operation exactly when it has a non-blank operation
                // service class.
                dto.setEntityOperation(StringUtils.isNotBlank(opType.getOpServiceClass()));
                dto.setSettingFormId(opType.getSettingFormId());
                dto.setModelType(opType.getModelType());
                dtoList.add(dto);
            }

            return OperationTypeListResult.success(dtoList);

        } catch (Exception e) {
            // The log line goes through sanitizeLogParam, while the returned failure text carries
            // the raw exception message.
            logger.error("List operation types error, formNumber={}", sanitizeLogParam(formNumber), e);
            return OperationTypeListResult.fail(
                    String.format(ResManager.loadKDString("查询操作类型异常: %1$s。", "MetaOperationService_50", RES_MODULE),
                            e.getMessage()));
        }
    }

    /**
     * 列出表单的所有操作（不含业务规则和插件）
     *
     * @param formNumber 表单编码
     * @return 操作列表结果
     */
    public static OperationListResult listOperations(String formNumber) {
        // A blank form number is rejected before any metadata is read.
        if (StringUtils.isBlank(formNumber)) {
            return OperationListResult.fail(ResManager.loadKDString("表单编码不能为空。", "MetaOperationService_8", RES_MODULE));
        }

        try {
            // 1. 查询表单，获取实体ID
            String formId = MetadataUtil.getFormIdByNumber(formNumber);
            // A blank id from the number lookup means the form does not exist, and the call stops
            // with a failure.
            if (StringUtils.isBlank(formId)) {
                return OperationListResult.fail(String.format(
                        ResManager.loadKDString("表单不存在: %1$s。", "MetaOperationService_1", RES_MODULE),
                        formNumber));
            }
            FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
            if (formMetadata == null) {
                return OperationListResult.fail(String.format(
                        ResManager.loadKDString("读取表单元数据失败: %1$s。", "MetaOperationService_2", RES_MODULE),
                        formNumber));
            }

            // 2. 读取实体元数据
            String entityId = formMetadata.getEntityId();
            EntityMetadata entityMetadata = MetadataUtil.readEntityMetadata(entityId);
            // A null or empty item list is treated as unreadable entity metadata.
            if (entityMetadata == null || entityMetadata.getItems() == null || entityMetadata.getItems().isEmpty()) {
                return OperationListResult.fail(ResManager.loadKDString("读取实体元数据失败。", "MetaOperationService_3", RES_MODULE));
            }

            Object firstItem = entityMetadata.getItems().get(0);
            // Only the first entity item is examined, and it must be a MainEntity. Any other type
            // fails the whole listing.
            if (!(firstItem instanceof MainEntity)) {
                return OperationListResult.fail(ResManager.loadKDString("实体元数据类型不匹配。", "MetaOperationService_4", RES_MODULE));
            }

            // 3. 遍历 operations，构建精简信息列表
            MainEntity mainEntity = (MainEntity) firstItem;
            // A null operation list is not an error here; it yields a successful result with an
            // empty list.
            List<Operation> operations = mainEntity.getOperations();
            List<OperationInfo> infoList = new ArrayList<>();

            if (operations != null) {
                for (Operation op : operations) {
                    OperationInfo info = new OperationInfo();
                    info.setOperationKey(op.getKey());
                    // Null localized texts and a null type are reported as empty strings, so the
                    // summary fields are never null.
                    info.setOperationName(op.getName() != null ? op.getName().toString() : "");
                    info.setOperationType(op.getOperationType() != null ? op.getOperationType() : "");
                    info.setOperationId(op.getId());
                    info.setLogEnable(op.isLogEnable());
                    info.setConfirmMsg(op.getConfirmMsg() != null ? op.getConfirmMsg().toString() : "");
                    info.setSuccessMsg(op.getSuccessMsg() != null ? op.getSuccessMsg().toString() : "");
                    // Plugins, validations and business rules are reported only as counts; their
                    // content is returned by getOperation.
                    info.setPluginCount(op.getPlugins() != null ? op.getPlugins().size() : 0);
                    info.setOpMessageEnable(op.isOpMessageEnable());
                    info.setSaveAndSubmit(op.isSaveAndSubmit());
                    info.setValidationCount(op.getValidations() != null ? op.getValidations().size() : 0);
                    info.setOpBizRuleCount(op.getOpBizRules() != null ? op.getOpBizRules().size() : 0);
                    // A null permission item id is reported as an empty string, the same way a
                    // cleared binding looks.
                    info.setPermissionItemId(op.getPermissionItemId() != null ? op.getPermissionItemId() : "");
                    
                    // 序列化 parameter
                    if (op.getParameter() != null) {
                        // A serializer with an empty type list is built per operation. If
                        // serialization fails, only the parameter field is left unset and the
                        // operation is still listed.
                        try {
                            DcJsonSerializer paramSerializer = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()));
                            Map<String, Object> paramMap = paramSerializer.serializeToMap(op.getParameter(), null);
                            info.setParameter(paramMap);
                        } catch (Exception e) {
                            logger.warn("Failed to serialize operation parameter for op={}", op.getKey(), e);
                        }
                    }
                    
                    // 赋值 refreshFields (Entity层 List<FieldId> -> IDs)
                    if (op.getRefreshFields() != null && !op.getRefreshFields().isEmpty()) {
                        // Entries that are not FieldId instances are skipped, so the id list can
                        // be shorter than the stored refresh-field list.
                        List<String> fieldIds = new ArrayList<>();
                        for (Object fieldObj : op.getRefreshFields()) {
                            if (fieldObj instanceof FieldId) {
                                fieldIds.add(((FieldId) fieldObj).getId());
                            }
                        }
                        info.setRefreshFieldIds(fieldIds);
                    }
                    infoList.add(info);
                }
            }

            // The order of the list follows the entity's stored operation order.
            return OperationListResult.success(infoList);

        } catch (Exception e) {
            // Any unexpected exception becomes a failed result; nothing is thrown to the caller.
            logger.error("List operations error, formNumber={}", sanitizeLogParam(formNumber), e);
            return OperationListResult.fail(
                    String.format(ResManager.loadKDString("查询操作列表异常: %1$s。", "MetaOperationService_51", RES_MODULE), e.getMessage()));
        }
    }

    /**
     * 递归收集父级应用编码
     */
    private static void collectParentAppNumbers(String bizAppId, List<String> appNumbers) {
        // This walks up the app hierarchy by recursion, adding each app's number and then
        // following its parentid. It stops when the lookup returns null or the parent id is blank.
        DynamicObject appObj = BizAppServiceHelp.getParentIdAndNumberByAppId(bizAppId);
        if (appObj == null) {
            return;
        }
        Object number = appObj.get("number");
        // Apps with a blank number are skipped, but their parent is still visited.
        if (StringUtils.isNotBlank(number)) {
            appNumbers.add((String) number);
        }
        Object parentId = appObj.get("parentid");
        if (StringUtils.isNotBlank(parentId)) {
            collectParentAppNumbers((String) parentId, appNumbers);
        }
    }

    /**
     * 确定加载操作类型所用的应用：表单所属应用编码，缺省为 bos
     */
    private static String resolveServiceAppId(FormMetadata formMetadata) {
        // The form's bizappId only has to be non-blank; the value returned is its bizapp number.
        // If either is missing, the default "bos" is used.
        if (formMetadata != null && StringUtils.isNotBlank(formMetadata.getBizappId())) {
            String appNumber = formMetadata.getBizappNumber();
            if (StringUtils.isNotBlank(appNumber)) {
                return appNumber;
            }
        }
        return "bos";
    }

    /**
     * 查询单个操作的完整详情
     *
     * @param formNumber   表单编码
     * @param operationKey 操作Key
     * @return 操作详情结果
     */
    public static OperationDetailResult getOperation(String formNumber, String operationKey) {
        // Both the form number and the operation key are required before any lookup happens.
        if (StringUtils.isBlank(formNumber)) {
            return OperationDetailResult.fail(ResManager.loadKDString("表单编码不能为空。", "MetaOperationService_8", RES_MODULE));
        }
        if (StringUtils.isBlank(operationKey)) {
            return OperationDetailResult.fail(ResManager.loadKDString("操作Key不能为空。", "MetaOperationService_9", RES_MODULE));
        }

        try {
            // 1. 查询表单，读取实体元数据
            String formId = MetadataUtil.getFormIdByNumber(formNumber);
            if (StringUtils.isBlank(formId)) {
                return OperationDetailResult.fail(String.format(
                        ResManager.loadKDString("表单不存在: %1$s。", "MetaOperationService_1", RES_MODULE),
                        formNumber));
            }
            FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
            if (formMetadata == null) {
                return OperationDetailResult.fail(String.format(
                        ResManager.loadKDString("读取表单元数据失败: %1$s。", "MetaOperationService_2", RES_MODULE),
                        formNumber));
            }
            String entityId = formMetadata.getEntityId();
            EntityMetadata entityMetadata = MetadataUtil.readEntityMetadata(entityId);
            if (entityMetadata == null || entityMetadata.getItems() == null || entityMetadata.getItems().isEmpty()) {
                return OperationDetailResult.fail(ResManager.loadKDString("读取实体元数据失败。", "MetaOperationService_3", RES_MODULE));
            }
            Object firstItem = entityMetadata.getItems().get(0);
            if (!(firstItem instanceof MainEntity)) {
                return OperationDetailResult.fail(ResManager.loadKDString("实体元数据类型不匹配。", "MetaOperationService_4", RES_MODULE));
            }
            MainEntity mainEntity = (MainEntity) firstItem;

            // 2. 查找指定操作
            Operation op = findOperation(mainEntity.getOperations(), operationKey);
            // The lookup ignores case, so "SAVE" finds an operation stored as "save". The result
            // still echoes the key as the caller typed it.
            if (op == null) {
                return OperationDetailResult.fail(String.format(
                        ResManager.loadKDString("未找到操作: %1$s。", "MetaOperationService_21", RES_MODULE),
                        operationKey));
            }

            // 3. 填充完整信息
            OperationDetailResult result = OperationDetailResult.success(operationKey);
            // The scalar fields are filled the same way as in listOperations, with empty strings
            // in place of nulls.
            result.setOperationName(op.getName() != null ? op.getName().toString() : "");
            result.setOperationType(op.getOperationType() != null ? op.getOperationType() : "");
            result.setOperationId(op.getId());
            result.setLogEnable(op.isLogEnable());
            result.setConfirmMsg(op.getConfirmMsg() != null ? op.getConfirmMsg().toString() : "");
            result.setSuccessMsg(op.getSuccessMsg() != null ? op.getSuccessMsg().toString() : "");
            result.setOpMessageEnable(op.isOpMessageEnable());
            result.setSaveAndSubmit(op.isSaveAndSubmit());
            result.setPermissionItemId(op.getPermissionItemId() != null ? op.getPermissionItemId() : "");

            // 序列化 parameter
            DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()));
            // A single serializer with an empty registered type list is reused for the parameter,
            // plugins, validations and business rules below.
            if (op.getParameter() != null) {
                try {
                    result.setParameter(serializer.serializeToMap(op.getParameter(), null));
                } catch (Exception e) {
                    logger.warn("Failed to serialize parameter for op={}", sanitizeLogParam(operationKey), e);
                }
            }

            // 序列化插件列表
            if (op.getPlugins() != null && !op.getPlugins().isEmpty()) {
                List<Map<String, Object>> pluginList = new ArrayList<>();
                // Each plugin is serialized separately. One that fails is logged and dropped while
                // the rest are still returned.
                for (Plugin plugin : op.getPlugins()) {
                    try {
                        pluginList.add(serializer.serializeToMap(plugin, null));
                    } catch (Exception e) {
                        logger.warn("Failed to serialize plugin", e);
                    }
                }
                result.setPlugins(pluginList);
            }

            // 序列化校验规则列表
            if (op.getValidations() != null && !op.getValidations().isEmpty()) {
                List<Map<String, Object>> valList = new ArrayList<>();
                // Each validation is serialized and then has its localized fields flattened, so
                // callers receive plain strings instead of language maps.
                for (Validation val : op.getValidations()) {
                    try {
                        Map<String, Object> valMap = serializer.serializeToMap(val, null);
                        // The simple class name is the key into VALIDATION_LOCALE_FIELDS_BY_CLASS.
                        // For example, a RegexValidation has both Description and Message
                        // flattened, while a CustValidation has only Description.
                        unwrapLocaleStringFields(valMap, val.getClass().getSimpleName());
                        valList.add(valMap);
                    } catch (Exception e) {
                        logger.warn("Failed to serialize validation", e);
                    }
                }
                result.setValidations(valList);
            }

            // 赋值 refreshFields (Entity层 List<FieldId> -> IDs)
            if (op.getRefreshFields() != null && !op.getRefreshFields().isEmpty()) {
                // Refresh fields are reduced to their ids, matching the form in which addOperation
                // and updateOperation accept them.
                List<String> fieldIds = new ArrayList<>();
                for (Object fieldObj : op.getRefreshFields()) {
                    if (fieldObj instanceof FieldId) {
                        fieldIds.add(((FieldId) fieldObj).getId());
                    }
                }
                result.setRefreshFieldIds(fieldIds);
            }

            // 序列化操作业务规则列表
            if (op.getOpBizRules() != null && !op.getOpBizRules().isEmpty()) {
                List<Map<String, Object>> bizRuleList = new ArrayList<>();
                // Business rules are serialized as they are, with no locale flattening, and
                // failures are skipped.
                for (OpBizRuleElement rule : op.getOpBizRules()) {
                    try {
                        bizRuleList.add(serializer.serializeToMap(rule, null));
                    } catch (Exception e) {
                        logger.warn("Failed to serialize opBizRule", e);
                    }
                }
                result.setOpBizRules(bizRuleList);
            }

            // Collections that are null or empty on the operation are left unset in the result
            // rather than set to empty lists.
            return result;

        } catch (Exception e) {
            logger.error("Get operation detail error, formNumber={}, operationKey={}",
                    sanitizeLogParam(formNumber), sanitizeLogParam(operationKey), e);
            return OperationDetailResult.fail(
                    String.format(ResManager.loadKDString("查询操作详情异常: %1$s。", "MetaOperationService_80", RES_MODULE),
                            e.getMessage()));
        }
    }

    /**
     * 获取操作类型参数 Schema
     */
    public static OperationTypeSchemaResult getOperationTypeSchema(OperationTypeSchemaParam param) {
        // Both the form number and the operation type are required. Unlike
        // listAvailableOperationTypes, a model type alone is not enough.
        if (param == null || StringUtils.isBlank(param.getFormNumber())
                || StringUtils.isBlank(param.getOperationType())) {
            return OperationTypeSchemaResult.fail(ResManager.loadKDString("表单编码和操作类型不能为空。", "MetaOperationService_60", RES_MODULE));
        }

        String formNumber = param.getFormNumber();
        String operationType = param.getOperationType();

        try {
            // 1. 验证操作类型是否适用于该表单
            OperationTypeListParam listParam = new OperationTypeListParam();
            listParam.setFormNumber(formNumber);
            // This call runs the full type listing for the form. Any failure from it, such as an
            // unknown form, is passed on as this call's failure.
            OperationTypeListResult listResult = listAvailableOperationTypes(listParam);
            if (!listResult.isSuccess()) {
                return OperationTypeSchemaResult.fail(listResult.getMessage());
            }

            OperationTypeDTO matchedType = null;
            if (listResult.getOperationTypes() != null) {
                for (OperationTypeDTO dto : listResult.getOperationTypes()) {
                    // Matching the type id is case-sensitive, unlike the operation key lookup in
                    // findOperation.
                    if (operationType.equals(dto.getId())) {
                        matchedType = dto;
                        break;
                    }
                }
            }

            if (matchedType == null) {
                return OperationTypeSchemaResult.fail(String.format(
                        ResManager.loadKDString("操作类型 '%1$s' 不适用于当前表单。", "MetaOperationService_54", RES_MODULE),
                        operationType));
            }

            // 2. 获取 parameter schema
            OperationTypeSchema paramSchema = OperationTypeSchemaRegistry.get(operationType);
            // A type missing from the registry still succeeds, with a schema that has no
            // properties.
            if (paramSchema == null) {
                paramSchema = new OperationTypeSchema(
                        operationType,
                        "This operation type requires no additional parameters",
                        Collections.emptyList());
            }

            // 3. 获取 common schema
            OperationTypeSchema commonSchema = new OperationTypeSchema(
                    "common",
                    "Common properties for all operation types (passed in top-level fields of addOperation, not inside parameter)",
                    OperationTypeSchemaRegistry.getCommonProperties());

            // 4. 构建结果
            return OperationTypeSchemaResult.success(
                    operationType,
                    matchedType.getName(),
                    matchedType.isEntityOperation(),
                    paramSchema,
                    commonSchema);

        } catch (Exception e) {
            // Exceptions are logged with sanitized inputs and returned as a failed result.
            logger.error("Get operation type schema error, formNumber={}, operationType={}",
                    sanitizeLogParam(formNumber), sanitizeLogParam(operationType), e);
            return OperationTypeSchemaResult.fail(
                    String.format(ResManager.loadKDString("查询操作类型 schema 异常: %1$s。", "MetaOperationService_61", RES_MODULE),
                            e.getMessage()));
        }
    }

    /**
     * 验证操作类型是否适用于当前表单，以及参数是否完整
     */
    public static String validateOperationType(String formNumber, String operationType, Map<String, Object> parameter) {
        // The method returns an error message, or null when the type is accepted; it never throws
        // for a blank type.
        if (StringUtils.isBlank(operationType)) {
            return ResManager.loadKDString("操作类型不能为空。", "MetaOperationService_11", RES_MODULE);
        }

        // 1. 验证操作类型是否在表单的可用列表中
        OperationTypeListParam listParam = new OperationTypeListParam();
        // If the type listing fails, for example because formNumber is blank or the form is
        // missing, listResult is not successful and the availability check is skipped instead of
        // reported.
        listParam.setFormNumber(formNumber);
        try {
            OperationTypeListResult listResult = listAvailableOperationTypes(listParam);
            // Only a successful listing can reject the type, and only when no DTO id equals
            // operationType exactly.
            if (listResult.isSuccess() && listResult.getOperationTypes() != null) {
                boolean found = false;
                for (OperationTypeDTO dto : listResult.getOperationTypes()) {
                    if (operationType.equals(dto.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return String.format(
                            ResManager.loadKDString("操作类型 '%1$s' 不适用于当前表单。", "MetaOperationService_54", RES_MODULE),
                            operationType);
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the listing is logged and ignored, so the parameter checks below
            // still run.
            logger.warn("Failed to list operation types for validation, skipping type check", e);
        }

        // 2. 对需要特定参数的类型进行基本验证
        if (parameter != null) {
            // Push types need targetBill and ruleId, except that ruleId "@all" always passes. For
            // example, targetBill "b" with ruleId "r" passes, a blank targetBill with "@all"
            // passes, and a blank ruleId fails.
            if ("pushandsave".equals(operationType) || "push".equals(operationType)) {
                String targetBill = parameter.get("targetBill") != null ? parameter.get("targetBill").toString() : null;
                String ruleId = parameter.get("ruleId") != null ? parameter.get("ruleId").toString() : null;
                if (StringUtils.isBlank(targetBill) || StringUtils.isBlank(ruleId)) {
                    // ruleId 为 @all 时视为合法
                    if (!"@all".equals(ruleId)) {
                        return ResManager.loadKDString("下推操作必须指定目标单(targetBill)和转换规则(ruleId)。", "MetaOperationService_52", RES_MODULE);
                    }
                }
            }
            // openform requires both form and modelType; a blank value in either one fails.
            if ("openform".equals(operationType)) {
                String form = parameter.get("form") != null ? parameter.get("form").toString() : null;
                String modelTypeVal = parameter.get("modelType") != null ? parameter.get("modelType").toString() : null;
                if (StringUtils.isBlank(form) || StringUtils.isBlank(modelTypeVal)) {
                    return ResManager.loadKDString("打开表单操作必须指定表单(form)和页面类型(modelType)。", "MetaOperationService_53", RES_MODULE);
                }
            }
        }

        // A null parameter map skips the per-type checks entirely, so a push type with no
        // parameter is accepted.
        return null; // 验证通过
    }

    // ==================== 新增操作 ====================

    /**
     * 添加操作定义
     *
     * @param param 操作添加参数
     * @return 操作添加结果
     */
    public static OperationAddResult addOperation(OperationAddParam param) {
        // 0. 参数校验
        OperationAddResult validateResult = validateParam(param);
        // Required fields are checked first, so a bad request fails without reading any metadata.
        if (validateResult != null) {
            return validateResult;
        }

        String formNumber = param.getFormNumber();

        try {
            // 1. 查询表单，获取实体ID
            String formId = MetadataUtil.getFormIdByNumber(formNumber);
            if (StringUtils.isBlank(formId)) {
                return OperationAddResult.fail(String.format(
                        ResManager.loadKDString("表单不存在: %1$s。", "MetaOperationService_1", RES_MODULE),
                        formNumber));
            }

            // 2. 读取表单元数据
            FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
            if (formMetadata == null) {
                return OperationAddResult.fail(String.format(
                        ResManager.loadKDString("读取表单元数据失败: %1$s。", "MetaOperationService_2", RES_MODULE),
                        formNumber));
            }

            // 2.1 检查表单是否可编辑
            String editableError = MetadataUtil.checkEditable(formId, formNumber, formMetadata);
            // checkEditable returns a message when the form may not be changed, and the add stops
            // before anything is modified.
            if (editableError != null) {
                return OperationAddResult.fail(editableError);
            }

            String entityId = formMetadata.getEntityId();
            EntityMetadata entityMetadata = MetadataUtil.readEntityMetadata(entityId);
            if (entityMetadata == null || entityMetadata.getItems() == null || entityMetadata.getItems().isEmpty()) {
                return OperationAddResult.fail(ResManager.loadKDString("读取实体元数据失败。", "MetaOperationService_3", RES_MODULE));
            }

            Object firstItem = entityMetadata.getItems().get(0);
            if (!(firstItem instanceof MainEntity)) {
                return OperationAddResult.fail(ResManager.loadKDString("实体元数据类型不匹配。", "MetaOperationService_4", RES_MODULE));
            }

            MainEntity mainEntity = (MainEntity) firstItem;
            List<Operation> operations = mainEntity.getOperations();

            // 3. 检查操作Key是否已存在
            if (operations != null) {
                for (Operation op : operations) {
                    // The duplicate check ignores case, so adding "Save" fails when "save" already
                    // exists.
                    if (param.getOperationKey().equalsIgnoreCase(op.getKey())) {
                        return OperationAddResult.fail(String.format(
                                ResManager.loadKDString("操作Key已存在: %1$s。", "MetaOperationService_5", RES_MODULE),
                                param.getOperationKey()));
                    }
                }
            }

            // 3.5 验证操作类型是否适用于当前表单
            try {
                // This runs a second full type listing for the form. A Throwable from it is
                // logged, and the add goes on without the type check.
                String typeError = validateOperationType(formNumber, param.getOperationType(), param.getParameter());
                if (typeError != null) {
                    return OperationAddResult.fail(typeError);
                }
            } catch (Throwable e) {
                logger.warn("Failed to validate operation type, skipping type check", e);
            }

            // 4. 构建 Operation 对象
            Operation operation = new Operation();
            // The freshly created id is also passed to saveMetadata, so the success result reports
            // both the key and the new id.
            String operationId = Uuid16.create().toString();
            operation.setId(operationId);
            operation.setKey(param.getOperationKey());
            // Name, confirm and success messages are wrapped in new LocaleString objects built
            // from the plain strings supplied.
            operation.setName(new LocaleString(param.getOperationName()));
            operation.setOperationType(param.getOperationType());

            // 扁平字段赋值
            if (param.getConfirmMsg() != null) {
                operation.setConfirmMsg(new LocaleString(param.getConfirmMsg()));
            }
            if (param.getSuccessMsg() != null) {
                operation.setSuccessMsg(new LocaleString(param.getSuccessMsg()));
            }
            if (param.getLogEnable() != null) {
                operation.setLogEnable(param.getLogEnable());
            }
            if (param.getOpMessageEnable() != null) {
                operation.setOpMessageEnable(param.getOpMessageEnable());
            }
            // saveAndSubmit is applied only when the type is "submit"; for any other type the flag
            // is silently ignored.
            if (param.getSaveAndSubmit() != null && "submit".equals(param.getOperationType())) {
                operation.setSaveAndSubmit(param.getSaveAndSubmit());
            }
            // 权限项自动填充：优先 Id，其次按 Name 反查
            String resolvedPermItemId = resolvePermissionItemId(param.getPermissionItemId(), param.getPermissionItemName());
            // An unknown permission name fails before the operation is added to the entity list,
            // so nothing is changed or saved.
            if (resolvedPermItemId == null && StringUtils.isNotBlank(param.getPermissionItemName())) {
                return OperationAddResult.fail(
                        String.format(ResManager.loadKDString("未知的权限项名称: '%1$s'，可选值: %2$s。", "MetaOperationService_70", RES_MODULE),
                                param.getPermissionItemName(), getAllPermItemNames()));
            }
            // When neither an id nor a name is supplied, the new operation is left with no
            // permission binding.
            if (StringUtils.isNotBlank(resolvedPermItemId)) {
                applyPermissionItem(operation, resolvedPermItemId);
            }

            // 反序列化复杂字段
            if (param.getPlugins() != null) {
                operation.setPlugins(buildPlugins(param.getPlugins()));
            }
            if (param.getValidations() != null) {
                // deserializeValidations throws IllegalArgumentException on the first bad entry.
                // The outer catch turns this into a failed add, and the entity is not saved.
                operation.setValidations(deserializeValidations(param.getValidations()));
            }
            if (param.getRefreshFieldIds() != null) {
                operation.setRefreshFields(buildRefreshFields(param.getRefreshFieldIds()));
            }
            if (param.getOpBizRules() != null) {
                // In contrast, business rules that fail to deserialize are dropped and the add
                // still succeeds.
                operation.setOpBizRules(deserializeOpBizRules(param.getOpBizRules()));
            }

            // 操作参数反序列化 & 赋值
            if (param.getParameter() != null) {
                // The parameter object is built from the requested type and the raw map. The map
                // itself is not stored on the operation.
                OperationParameter builtParam = OperationParameterBuilder.create(param.getOperationType(), param.getParameter());
                operation.setParameter(builtParam);
            }

            // 5. 添加到 Entity.Operations
            operations.add(operation);

            // 6. 保存元数据
            return saveMetadata(formNumber, formMetadata, entityMetadata, param.getOperationKey(), operationId);
            
        } catch (Exception e) {
            // Failures after the in-memory append are also reported here. The entity object is
            // discarded, because every call reloads metadata.
            logger.error("Add operation error, formNumber={}", sanitizeLogParam(formNumber), e);
            return OperationAddResult.fail(
                    String.format(ResManager.loadKDString("添加操作异常: %1$s。", "MetaOperationService_6", RES_MODULE), e.getMessage()));
        }
    }

    /**
     * 批量添加操作定义
     *
     * @param formNumber 表单编码
     * @param params     操作定义列表
     * @return 批量添加结果 { total, success, failed, addedKeys, errors }
     */
    public static Map<String, Object> addOperationsBatch(String formNumber, List<OperationAddParam> params) {
        // A LinkedHashMap keeps the result keys in the order total, success, failed, addedKeys,
        // errors for whoever reads the map.
        Map<String, Object> result = new LinkedHashMap<>(8);
        int total = 0;
        int success = 0;
        int failed = 0;
        // The list capacities follow the number of requests, and a null list is treated as size
        // zero.
        int paramSize = (params == null) ? 0 : params.size();
        List<String> errors = new ArrayList<>(paramSize);
        List<String> addedKeys = new ArrayList<>(paramSize);

        // An empty or null request list returns only the three zero counts, with no errors key.
        if (params == null || params.isEmpty()) {
            result.put("total", 0);
            result.put("success", 0);
            result.put("failed", 0);
            return result;
        }

        try {
            // 1. 查询表单，获取实体ID
            String formId = MetadataUtil.getFormIdByNumber(formNumber);
            // Form-level failures mark every request as failed and record a single shared error
            // message.
            if (StringUtils.isBlank(formId)) {
                result.put("total", params.size());
                result.put("success", 0);
                result.put("failed", params.size());
                errors.add(String.format(
                        ResManager.loadKDString("表单不存在: %1$s。", "MetaOperationService_1", RES_MODULE),
                        formNumber));
                result.put("errors", errors);
                return result;
            }

            // 2. 读取表单元数据
            FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
            if (formMetadata == null) {
                result.put("total", params.size());
                result.put("success", 0);
                result.put("failed", params.size());
                errors.add(String.format(
                        ResManager.loadKDString("读取表单元数据失败: %1$s。", "MetaOperationService_2", RES_MODULE),
                        formNumber));
                result.put("errors", errors);
                return result;
            }

            // 2.1 检查表单是否可编辑
            String editableError = MetadataUtil.checkEditable(formId, formNumber, formMetadata);
            if (editableError != null) {
                result.put("total", params.size());
                result.put("success", 0);
                result.put("failed", params.size());
                errors.add(editableError);
                result.put("errors", errors);
                return result;
            }

            String entityId = formMetadata.getEntityId();
            EntityMetadata entityMetadata = MetadataUtil.readEntityMetadata(entityId);
            if (entityMetadata == null || entityMetadata.getItems() == null || entityMetadata.getItems().isEmpty()) {
                result.put("total", params.size());
                result.put("success", 0);
                result.put("failed", params.size());
                errors.add(ResManager.loadKDString("读取实体元数据失败。", "MetaOperationService_3", RES_MODULE));
                result.put("errors", errors);
                return result;
            }

            Object firstItem = entityMetadata.getItems().get(0);
            if (!(firstItem instanceof MainEntity)) {
                result.put("total", params.size());
                result.put("success", 0);
                result.put("failed", params.size());
                errors.add(ResManager.loadKDString("实体元数据类型不匹配。", "MetaOperationService_4", RES_MODULE));
                result.put("errors", errors);
                return result;
            }

            MainEntity mainEntity = (MainEntity) firstItem;
            List<Operation> operations = mainEntity.getOperations();

            // 3. 构建已存在的Key集合（忽略大小写），防止批量内部重复
            Set<String> existingKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            // The case-insensitive TreeSet blocks both existing keys and repeats within the batch.
            // For example, with "Save" stored, a request for "SAVE" fails, and of two requests
            // "audit" and "Audit" only the first is added.
            if (operations != null) {
                for (Operation op : operations) {
                    existingKeys.add(op.getKey());
                }
            }

            // 4. 逐个构建 Operation 并添加到列表
            for (OperationAddParam param : params) {
                // total counts every request reached, including ones that fail, so that total
                // equals success plus failed.
                total++;
                try {
                    // 4.1 参数校验：operationKey 不能为空
                    if (StringUtils.isBlank(param.getOperationKey())) {
                        failed++;
                        errors.add("operationKey is blank");
                        continue;
                    }

                    // 4.2 operationName 默认等于 operationKey
                    if (StringUtils.isBlank(param.getOperationName())) {
                        // The defaults are written back into the caller's param object, so the
                        // caller sees the changed values afterward.
                        param.setOperationName(param.getOperationKey());
                    }

                    // 4.3 operationType 默认为 donothing
                    if (StringUtils.isBlank(param.getOperationType())) {
                        // "donothing" is used when no type is given, and it then goes through the
                        // same type validation as any other type.
                        param.setOperationType("donothing");
                    }

                    // 4.4 检查操作Key是否已存在（含批量内部重复检查）
                    if (existingKeys.contains(param.getOperationKey())) {
                        failed++;
                        errors.add(String.format(
                                ResManager.loadKDString("%1$s: 操作Key已存在。", "MetaOperationService_90", RES_MODULE),
                                param.getOperationKey()));
                        continue;
                    }

                    // 4.5 验证操作类型是否适用于当前表单
                    try {
                        // Type validation runs once per request, and each run lists the form's
                        // operation types again.
                        String typeError = validateOperationType(formNumber, param.getOperationType(), param.getParameter());
                        if (typeError != null) {
                            failed++;
                            errors.add(param.getOperationKey() + ": " + typeError);
                            continue;
                        }
                    } catch (Throwable e) {
                        logger.warn("Failed to validate operation type in batch, skipping check", e);
                    }

                    // 4.6 构建 Operation 对象
                    Operation operation = new Operation();
                    String operationId = Uuid16.create().toString();
                    operation.setId(operationId);
                    operation.setKey(param.getOperationKey());
                    operation.setName(new LocaleString(param.getOperationName()));
                    operation.setOperationType(param.getOperationType());

                    // 扁平字段赋值
                    if (param.getConfirmMsg() != null) {
                        operation.setConfirmMsg(new LocaleString(param.getConfirmMsg()));
                    }
                    if (param.getSuccessMsg() != null) {
                        operation.setSuccessMsg(new LocaleString(param.getSuccessMsg()));
                    }
                    if (param.getLogEnable() != null) {
                        operation.setLogEnable(param.getLogEnable());
                    }
                    if (param.getOpMessageEnable() != null) {
                        operation.setOpMessageEnable(param.getOpMessageEnable());
                    }
                    if (param.getSaveAndSubmit() != null && "submit".equals(param.getOperationType())) {
                        operation.setSaveAndSubmit(param.getSaveAndSubmit());
                    }
                    // 权限项自动填充：优先 Id，其次按 Name 反查
                    String resolvedPermItemId = resolvePermissionItemId(param.getPermissionItemId(), param.getPermissionItemName());
                    // An unknown permission name fails only this request; the rest of the batch
                    // goes on.
                    if (resolvedPermItemId == null && StringUtils.isNotBlank(param.getPermissionItemName())) {
                        failed++;
                        errors.add(param.getOperationKey() + ": "
                                + String.format(ResManager.loadKDString("未知的权限项名称: '%1$s'，可选值: %2$s。", "MetaOperationService_70", RES_MODULE),
                                param.getPermissionItemName(), getAllPermItemNames()));
                        continue;
                    }
                    if (StringUtils.isNotBlank(resolvedPermItemId)) {
                        applyPermissionItem(operation, resolvedPermItemId);
                    }

                    // 反序列化复杂字段
                    if (param.getPlugins() != null) {
                        operation.setPlugins(buildPlugins(param.getPlugins()));
                    }
                    if (param.getValidations() != null) {
                        operation.setValidations(deserializeValidations(param.getValidations()));
                    }
                    if (param.getRefreshFieldIds() != null) {
                        operation.setRefreshFields(buildRefreshFields(param.getRefreshFieldIds()));
                    }
                    if (param.getOpBizRules() != null) {
                        operation.setOpBizRules(deserializeOpBizRules(param.getOpBizRules()));
                    }

                    // 操作参数反序列化 & 赋值
                    if (param.getParameter() != null) {
                        OperationParameter builtParam = OperationParameterBuilder.create(param.getOperationType(), param.getParameter());
                        operation.setParameter(builtParam);
                    }

                    // 4.7 添加到列表（先不保存）
                    operations.add(operation);
                    // The key is recorded only after the operation has been appended, so a request
                    // that throws earlier never blocks a later duplicate.
                    existingKeys.add(param.getOperationKey());
                    addedKeys.add(param.getOperationKey());
                    success++;
                    // Only successful preparation is logged here; nothing has been saved yet.
                    logger.info("[Batch] Operation prepared: {}", sanitizeLogParam(param.getOperationKey()));

                } catch (Exception e) {
                    // A failure while building this request leaves the operation list untouched,
                    // because the append happens last.
                    failed++;
                    errors.add(param.getOperationKey() + ": " + e.getMessage());
                    logger.warn("[Batch] Operation failed: {} - {}", sanitizeLogParam(param.getOperationKey()), e.getMessage());
                }
            }

            // 5. 统一保存一次（只要有成功的就保存）
            if (success > 0) {
                // All prepared operations are saved in one write of form and entity together. This
                // path uses a MetadataWriter directly, while single add, update and delete go
                // through MetadataUtil.saveAndLog.
                MetadataWriter writer = MetadataUtil.createMetadataWriter(formMetadata.getModelType());
                Map<String, Object> saveResult = writer.save(new AbstractMetadata[]{formMetadata, entityMetadata});
                // If the single save fails, the whole batch counts as failed: failed becomes total
                // and addedKeys is emptied. Earlier per-request errors are kept alongside the save
                // error.
                if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                    String msg = String.valueOf(saveResult.get("message"));
                    errors.add(String.format(ResManager.loadKDString("元数据保存失败: %1$s", "MetaOperationService_13", RES_MODULE), msg));
                    // 保存失败，全部标记为失败
                    failed = total;
                    success = 0;
                    addedKeys.clear();
                }
            }

        } catch (Exception e) {
            // An unexpected exception marks every request processed so far as failed and resets
            // success to zero.
            logger.error("addOperationsBatch error, formNumber={}", sanitizeLogParam(formNumber), e);
            errors.add(e.getMessage());
            failed = total;
            success = 0;
            addedKeys.clear();
        }

        // The counts are always written, even after an exception, so readers can rely on these
        // three keys.
        result.put("total", total);
        result.put("success", success);
        result.put("failed", failed);
        // addedKeys and errors appear only when they are non-empty.
        if (!addedKeys.isEmpty()) {
            result.put("addedKeys", addedKeys);
        }
        if (!errors.isEmpty()) {
            result.put("errors", errors);
        }
        return result;
    }

    /**
     * Checks run in a fixed order: param, form number, key, name, type. Only the first missing
     * field is reported.
     */
    private static OperationAddResult validateParam(OperationAddParam param) {
        if (param == null) {
            return OperationAddResult.fail(ResManager.loadKDString("参数不能为空。", "MetaOperationService_7", RES_MODULE));
        }
        if (StringUtils.isBlank(param.getFormNumber())) {
            return OperationAddResult.fail(ResManager.loadKDString("表单编码不能为空。", "MetaOperationService_8", RES_MODULE));
        }
        if (StringUtils.isBlank(param.getOperationKey())) {
            return OperationAddResult.fail(ResManager.loadKDString("操作Key不能为空。", "MetaOperationService_9", RES_MODULE));
        }
        if (StringUtils.isBlank(param.getOperationName())) {
            return OperationAddResult.fail(ResManager.loadKDString("操作名称不能为空。", "MetaOperationService_10", RES_MODULE));
        }
        if (StringUtils.isBlank(param.getOperationType())) {
            return OperationAddResult.fail(ResManager.loadKDString("操作类型不能为空。", "MetaOperationService_11", RES_MODULE));
        }
        return null; // 校验通过
    }

    /**
     * The save outcome is read from the map that saveAndLog returns, using its "success" and
     * "message" entries.
     */
    private static OperationAddResult saveMetadata(String formNumber, FormMetadata formMetadata, EntityMetadata entityMetadata, 
                                                   String operationKey, String operationId) {
        try {
            // Form and entity metadata are saved together in the same call.
            Map<String, Object> saveResult = MetadataUtil.saveAndLog(formNumber, formMetadata, entityMetadata);
            if (Boolean.TRUE.equals(saveResult.get("success"))) {
                return OperationAddResult.success(ResManager.loadKDString("添加操作成功。", "MetaOperationService_12", RES_MODULE), operationKey, operationId);
            } else {
                // A missing message prints as the text "null" through String.valueOf.
                String msg = (String) saveResult.get("message");
                return OperationAddResult.fail(String.format(ResManager.loadKDString("元数据保存失败: %1$s", "MetaOperationService_13", RES_MODULE), String.valueOf(msg)));
            }
        } catch (Exception e) {
            logger.error("Failed to save metadata after adding operation", e);
            return OperationAddResult.fail(String.format(ResManager.loadKDString("保存元数据异常: %1$s。", "MetaOperationService_14", RES_MODULE), e.getMessage()));
        }
    }

    /**
     * 修改操作定义
     *
     * @param param 操作修改参数
     * @return 操作修改结果
     */
    public static OperationModifyResult updateOperation(OperationUpdateParam param) {
        // 0. 参数校验
        if (param == null) {
            // A null param is rejected before anything else is checked.
            return OperationModifyResult.fail(ResManager.loadKDString("参数不能为空。", "MetaOperationService_7", RES_MODULE));
        }
        if (StringUtils.isBlank(param.getFormNumber())) {
            return OperationModifyResult.fail(ResManager.loadKDString("表单编码不能为空。", "MetaOperationService_8", RES_MODULE));
        }
        if (StringUtils.isBlank(param.getOperationKey())) {
            return OperationModifyResult.fail(ResManager.loadKDString("操作Key不能为空。", "MetaOperationService_9", RES_MODULE));
        }
        // An update that changes nothing fails before any metadata is loaded.
        if (!param.hasAnyUpdate()) {
            return OperationModifyResult.fail(ResManager.loadKDString("至少需要指定一个要修改的属性。", "MetaOperationService_20", RES_MODULE));
        }

        String formNumber = param.getFormNumber();
        try {
            // 1~3. 加载表单和实体元数据，找到 operations 列表
            EntityOperationContext ctx = loadEntityOperationContext(formNumber);
            // Any load or editability failure is reported through ctx.error, and its message is
            // returned unchanged.
            if (ctx.error != null) {
                return OperationModifyResult.fail(ctx.error);
            }

            // 4. 查找目标操作
            Operation targetOp = findOperation(ctx.operations, param.getOperationKey());
            // The target operation is found by key, ignoring case, within the loaded operation
            // list.
            if (targetOp == null) {
                return OperationModifyResult.fail(String.format(
                        ResManager.loadKDString("未找到操作: %1$s。", "MetaOperationService_21", RES_MODULE),
                        param.getOperationKey()));
            }

            // 5. 应用更新
            if (StringUtils.isNotBlank(param.getOperationName())) {
                // A blank name is ignored, so an update can never clear the operation name.
                targetOp.setName(new LocaleString(param.getOperationName()));
            }
            // A new type is checked for the form, together with any new parameter, before it is
            // applied. A failing check returns before anything is saved.
            if (StringUtils.isNotBlank(param.getOperationType())) {
                try {
                    String typeError = validateOperationType(formNumber, param.getOperationType(), param.getParameter());
                    if (typeError != null) {
                        return OperationModifyResult.fail(typeError);
                    }
                } catch (Throwable e) {
                    logger.warn("Failed to validate operation type, skipping type check", e);
                }
                targetOp.setOperationType(param.getOperationType());
            }
            // Unlike the name, confirm and success messages are checked only for null, so an empty
            // string does set an empty message.
            if (param.getConfirmMsg() != null) {
                targetOp.setConfirmMsg(new LocaleString(param.getConfirmMsg()));
            }
            if (param.getSuccessMsg() != null) {
                targetOp.setSuccessMsg(new LocaleString(param.getSuccessMsg()));
            }
            if (param.getLogEnable() != null) {
                targetOp.setLogEnable(param.getLogEnable());
            }
            if (param.getOpMessageEnable() != null) {
                targetOp.setOpMessageEnable(param.getOpMessageEnable());
            }
            if (param.getSaveAndSubmit() != null) {
                // The effective type is the new type if one is given, otherwise the stored one.
                // For example, changing the type to "submit" and setting saveAndSubmit in the same
                // request applies the flag.
                String effectiveType = StringUtils.isNotBlank(param.getOperationType()) ? param.getOperationType() : targetOp.getOperationType();
                if ("submit".equals(effectiveType)) {
                    targetOp.setSaveAndSubmit(param.getSaveAndSubmit());
                }
            }
            // 权限项自动填充：优先 Id，其次按 Name 反查
            if (param.getPermissionItemId() != null || param.getPermissionItemName() != null) {
                String resolvedPermItemId = resolvePermissionItemId(param.getPermissionItemId(), param.getPermissionItemName());
                if (resolvedPermItemId == null && StringUtils.isNotBlank(param.getPermissionItemName())) {
                    return OperationModifyResult.fail(
                            String.format(ResManager.loadKDString("未知的权限项名称: '%1$s'，可选值: %2$s。", "MetaOperationService_70", RES_MODULE),
                                    param.getPermissionItemName(), getAllPermItemNames()));
                }
                // When nothing resolves and no non-blank name was given, the binding is cleared.
                // applyPermissionItem treats the null or blank id as a request to clear.
                if (resolvedPermItemId != null) {
                    applyPermissionItem(targetOp, resolvedPermItemId);
                } else {
                    // permissionItemId 显式传了但为空字符串 → 清除
                    applyPermissionItem(targetOp, param.getPermissionItemId());
                }
            }

            // 复杂字段反序列化
            if (param.getPlugins() != null) {
                // Plugins, validations, refresh fields and business rules are replaced as whole
                // lists, never merged. An empty list clears them.
                targetOp.setPlugins(buildPlugins(param.getPlugins()));
            }
            if (param.getValidations() != null) {
                targetOp.setValidations(deserializeValidations(param.getValidations()));
            }
            if (param.getRefreshFieldIds() != null) {
                targetOp.setRefreshFields(buildRefreshFields(param.getRefreshFieldIds()));
            }
            if (param.getOpBizRules() != null) {
                targetOp.setOpBizRules(deserializeOpBizRules(param.getOpBizRules()));
            }

            // 操作参数反序列化 & 赋值
            if (param.getParameter() != null) {
                // The parameter is rebuilt for the effective type, so an update that gives only a
                // parameter uses the stored type.
                String effectiveType = StringUtils.isNotBlank(param.getOperationType()) ? param.getOperationType() : targetOp.getOperationType();
                OperationParameter builtParam = OperationParameterBuilder.create(effectiveType, param.getParameter());
                targetOp.setParameter(builtParam);
            }

            // 6. 保存元数据
            return saveModifyMetadata(formNumber, ctx.formMetadata, ctx.entityMetadata,
                    param.getOperationKey(), ResManager.loadKDString("修改操作成功。", "MetaOperationService_22", RES_MODULE));

        } catch (Exception e) {
            // Exceptions, including validation deserialization errors, become failed results, and
            // nothing is saved.
            logger.error("Update operation error, formNumber={}", sanitizeLogParam(formNumber), e);
            return OperationModifyResult.fail(
                    String.format(ResManager.loadKDString("修改操作异常: %1$s。", "MetaOperationService_23", RES_MODULE), e.getMessage()));
        }
    }

    /**
     * 删除操作定义
     *
     * @param param 操作删除参数
     * @return 操作删除结果
     */
    public static OperationModifyResult deleteOperation(OperationDeleteParam param) {
        // 0. 参数校验
        if (param == null) {
            // Deletion needs only the form and the key; the same null and blank checks come first.
            return OperationModifyResult.fail(ResManager.loadKDString("参数不能为空。", "MetaOperationService_7", RES_MODULE));
        }
        if (StringUtils.isBlank(param.getFormNumber())) {
            return OperationModifyResult.fail(ResManager.loadKDString("表单编码不能为空。", "MetaOperationService_8", RES_MODULE));
        }
        if (StringUtils.isBlank(param.getOperationKey())) {
            return OperationModifyResult.fail(ResManager.loadKDString("操作Key不能为空。", "MetaOperationService_9", RES_MODULE));
        }

        String formNumber = param.getFormNumber();
        try {
            // 1~3. 加载表单和实体元数据，找到 operations 列表
            EntityOperationContext ctx = loadEntityOperationContext(formNumber);
            // Loading also runs the editability check, so deleting from a non-editable form fails
            // here.
            if (ctx.error != null) {
                return OperationModifyResult.fail(ctx.error);
            }

            // 4. 查找目标操作
            Operation targetOp = findOperation(ctx.operations, param.getOperationKey());
            if (targetOp == null) {
                return OperationModifyResult.fail(String.format(
                        ResManager.loadKDString("未找到操作: %1$s。", "MetaOperationService_21", RES_MODULE),
                        param.getOperationKey()));
            }

            // 5. 扩展控制校验：操作是否被标准产品锁定
            String isvCheckError = validateOperationIsvLock(targetOp, ctx.entityMetadata, ctx.formMetadata);
            // The lock check runs before the reference check, so a locked operation always reports
            // the lock message.
            if (isvCheckError != null) {
                return OperationModifyResult.fail(isvCheckError);
            }

            // 6. 引用校验：检查表单控件是否引用该操作
            String refCheckError = validateOperationNotReferenced(ctx.formMetadata, param.getOperationKey());
            // A referenced operation is kept, and the message lists the controls that refer to it.
            if (refCheckError != null) {
                return OperationModifyResult.fail("OPERATION_REFERENCED", refCheckError);
            }

            // 7. 从列表中删除
            ctx.operations.remove(targetOp);

            // 8. 保存元数据
            return saveModifyMetadata(formNumber, ctx.formMetadata, ctx.entityMetadata,
                    param.getOperationKey(), ResManager.loadKDString("删除操作成功。", "MetaOperationService_30", RES_MODULE));

        } catch (Exception e) {
            // The list removal happens only in memory, so a failure before the save leaves stored
            // metadata unchanged.
            logger.error("Delete operation error, formNumber={}", sanitizeLogParam(formNumber), e);
            return OperationModifyResult.fail(
                    String.format(ResManager.loadKDString("删除操作异常: %1$s。", "MetaOperationService_31", RES_MODULE), e.getMessage()));
        }
    }

    /**
     * 校验操作是否被标准产品锁定（扩展控制）
     *
     * @return 校验失败时返回错误信息，通过或校验出错时返回 null
     */
    private static String validateOperationIsvLock(Operation targetOp, EntityMetadata entityMetadata, FormMetadata formMetadata) {
        // Each early return means the operation is not locked. Blocking requires an ISV that
        // appears in DesignerUtils.ISV_LIST, differs from the entity's ISV, and has a lock or
        // speciallock state.
        try {
            String opIsv = targetOp.getIsv();
            if (StringUtils.isBlank(opIsv)) {
                // 操作无所属ISV，不锁定
                return null;
            }
            // 操作的ISV不在ISV列表中，不锁定
            List<String> isvList = DesignerUtils.ISV_LIST;
            // An operation whose ISV is not in the list is never blocked, whatever its lock state.
            if (!isvList.contains(opIsv)) {
                return null;
            }
            // 实体与操作属于同一ISV，不锁定
            String entityIsv = entityMetadata.getIsv();
            // When the entity shares the operation's ISV, the lock state is not consulted at all.
            if (StringUtils.equals(entityIsv, opIsv)) {
                return null;
            }
            // 检查扩展锁定状态
            String modelType = formMetadata.getModelType();
            MainEntity rootEntity = entityMetadata.getRootEntity();
            // Without a root entity there is no pk id to query, and deletion is allowed.
            if (rootEntity == null) {
                return null;
            }
            String pkId = rootEntity.getPkId();
            // The lock is queried for the Operations property, using the form's model type and the
            // root entity's pk id.
            ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", modelType, pkId, "Operations");
            // Only lock and speciallock block deletion; any other value, including null, allows
            // it.
            if (ExtLockTypeEnum.lock == lockType || ExtLockTypeEnum.speciallock == lockType) {
                return String.format(
                        ResManager.loadKDString("操作 '%1$s' 属于标准产品，扩展控制不允许删除。", "MetaOperationService_32", RES_MODULE),
                        targetOp.getKey());
            }
        } catch (Exception e) {
            // Any exception during the check is logged and treated as not locked, so deletion goes
            // ahead.
            logger.warn("Failed to check ISV lock for operation={}, skipping", targetOp.getKey(), e);
        }
        return null;
    }

    /**
     * 校验表单上是否有控件引用了该操作
     * 调用 OperationKeyFinder.findOperationsByKey 查找引用
     *
     * @return 如果有引用，返回错误信息；否则返回 null
     */
    private static String validateOperationNotReferenced(FormMetadata formMetadata, String operationKey) {
        // The finder is loaded by name at runtime, so this class has no compile-time dependency on
        // it.
        try {
            // 通过反射调用，类不存在时跳过校验
            Class<?> finderClass = Class.forName("kd.bos.devportal.common.util.OperationKeyFinder");
            // invoke is called with a null target, which works only because the looked-up method
            // is static.
            Method findMethod = finderClass.getMethod("findOperationsByKey", FormMetadata.class, String.class);
            @SuppressWarnings("unchecked")
            Map<String, List<String>> refMap = (Map<String, List<String>>) findMethod.invoke(null, formMetadata, operationKey);

            // A null or empty reference map means the operation is not referenced anywhere.
            if (refMap == null || refMap.isEmpty()) {
                return null; // 无引用，可以删除
            }

            // 有引用，构建详细错误信息
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(
                    ResManager.loadKDString("操作 '%1$s' 被以下控件引用，不允许删除：", "MetaOperationService_33", RES_MODULE),
                    operationKey));
            for (Map.Entry<String, List<String>> entry : refMap.entrySet()) {
                // Each entry is added as "key -> v1, v2; ", so the message ends with a trailing
                // separator.
                sb.append(entry.getKey()).append(" -> ").append(String.join(", ", entry.getValue())).append("; ");
            }
            return sb.toString();
        } catch (ClassNotFoundException e) {
            // OperationKeyFinder 不在当前 classpath，跳过校验
            logger.info("OperationKeyFinder not available, skipping operation reference check for key={}", sanitizeLogParam(operationKey));
            // When the finder class is missing, the reference check is skipped and deletion may go
            // ahead.
            return null;
        } catch (Exception e) {
            logger.warn("Failed to check operation reference for key={}, skipping", sanitizeLogParam(operationKey), e);
            // Any other reflection or lookup failure also lets deletion go ahead, after a warning
            // is logged.
            return null;
        }
    }

    /**
     * 实体操作上下文内部类
     */
    private static class EntityOperationContext {
        /**
         * When error is non-null, the other fields may be only partly filled and must not be used.
         */
        private String error;
        private FormMetadata formMetadata;
        private EntityMetadata entityMetadata;
        private List<Operation> operations;
    }

    /**
     * 加载实体操作上下文：查找表单元数据、实体元数据、操作列表
     *
     * @return 包含上下文信息的内部类对象，如果失败则 error 字段非空
     */
    private static EntityOperationContext loadEntityOperationContext(String formNumber) {
        // Each failed step sets error and returns at once, so the later fields stay null.
        EntityOperationContext ctx = new EntityOperationContext();

        // 1. 查询表单
        String formId = MetadataUtil.getFormIdByNumber(formNumber);
        if (StringUtils.isBlank(formId)) {
            ctx.error = String.format(
                    ResManager.loadKDString("表单不存在: %1$s。", "MetaOperationService_1", RES_MODULE),
                    formNumber);
            return ctx;
        }

        // 2. 读取表单元数据
        ctx.formMetadata = MetadataUtil.readFormMetadata(formId);
        if (ctx.formMetadata == null) {
            ctx.error = String.format(
                    ResManager.loadKDString("读取表单元数据失败: %1$s。", "MetaOperationService_2", RES_MODULE),
                    formNumber);
            return ctx;
        }

        // 2.1 检查表单是否可编辑
        String editableError = MetadataUtil.checkEditable(formId, formNumber, ctx.formMetadata);
        // An editability failure stops the load before the entity metadata is read.
        if (editableError != null) {
            ctx.error = editableError;
            return ctx;
        }

        // 3. 读取实体元数据
        String entityId = ctx.formMetadata.getEntityId();
        ctx.entityMetadata = MetadataUtil.readEntityMetadata(entityId);
        if (ctx.entityMetadata == null || ctx.entityMetadata.getItems() == null || ctx.entityMetadata.getItems().isEmpty()) {
            ctx.error = ResManager.loadKDString("读取实体元数据失败。", "MetaOperationService_3", RES_MODULE);
            return ctx;
        }

        Object firstItem = ctx.entityMetadata.getItems().get(0);
        if (!(firstItem instanceof MainEntity)) {
            ctx.error = ResManager.loadKDString("实体元数据类型不匹配。", "MetaOperationService_4", RES_MODULE);
            return ctx;
        }

        MainEntity mainEntity = (MainEntity) firstItem;
        ctx.operations = mainEntity.getOperations();
        // Unlike listOperations, a null operation list is an error here, which is what lets
        // findOperation and remove work on a non-null list.
        if (ctx.operations == null) {
            ctx.error = ResManager.loadKDString("实体上没有操作定义。", "MetaOperationService_40", RES_MODULE);
            return ctx;
        }

        // On success every field is set and error is null.
        return ctx;
    }

    /**
     * 根据 Key 查找操作（忽略大小写）
     */
    private static Operation findOperation(List<Operation> operations, String operationKey) {
        // The first operation whose key matches, ignoring case, is returned. The list must not be
        // null.
        for (Operation op : operations) {
            if (operationKey.equalsIgnoreCase(op.getKey())) {
                return op;
            }
        }
        return null;
    }

    /**
     * 保存修改后的元数据并返回结果
     */
    private static OperationModifyResult saveModifyMetadata(String formNumber, FormMetadata formMetadata,
                                                             EntityMetadata entityMetadata, String operationKey,
                                                             String successMsg) {
        // Works the same as saveMetadata but produces an OperationModifyResult with the caller's
        // success message.
        try {
            Map<String, Object> saveResult = MetadataUtil.saveAndLog(formNumber, formMetadata, entityMetadata);
            if (Boolean.TRUE.equals(saveResult.get("success"))) {
                return OperationModifyResult.success(successMsg, operationKey);
            } else {
                String msg = (String) saveResult.get("message");
                return OperationModifyResult.fail(String.format(
                        ResManager.loadKDString("元数据保存失败: %1$s", "MetaOperationService_13", RES_MODULE),
                        String.valueOf(msg)));
            }
        } catch (Exception e) {
            logger.error("Failed to save metadata", e);
            return OperationModifyResult.fail(
                    String.format(ResManager.loadKDString("保存元数据异常: %1$s。", "MetaOperationService_14", RES_MODULE), e.getMessage()));
        }
    }

    // ==================== 复杂字段反序列化工具方法 ====================

    /**
     * 构建插件列表
     *
     * <p>key 不区分大小写，未显式指定 {@code RowKey} 时按序号自动填充。
     */
    private static List<Plugin> buildPlugins(List<Map<String, Object>> pluginMaps) {
        // A null input gives a new empty list, so calling setPlugins with it clears the plugins.
        if (pluginMaps == null) {
            return new ArrayList<>();
        }
        List<Plugin> plugins = new ArrayList<>(pluginMaps.size());
        int autoRowKey = 1;
        for (Map<String, Object> rawMap : pluginMaps) {
            // Copying into a case-insensitive TreeMap lets "classname" or "CLASSNAME" be read as
            // ClassName.
            Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            map.putAll(rawMap);
            Plugin plugin = new Plugin();
            plugin.setClassName((String) map.get("ClassName"));
            // A missing Enabled key means enabled. Any present value other than Boolean.TRUE,
            // including the string "true", means disabled.
            plugin.setEnabled(!map.containsKey("Enabled") || Boolean.TRUE.equals(map.get("Enabled")));
            if (map.containsKey("Description")) {
                plugin.setDescription((String) map.get("Description"));
            }
            if (map.containsKey("BizAppId")) {
                plugin.setBizAppId((String) map.get("BizAppId"));
            }
            if (map.containsKey("DisplayName")) {
                plugin.setDescription((String) map.get("DisplayName"));
            }
            if (map.containsKey("Type")) {
                // Type and RowKey must be numbers; any other value throws ClassCastException, and
                // that stops the whole add or update.
                plugin.setType(((Number) map.get("Type")).intValue());
            }
            if (map.containsKey("Script")) {
                plugin.setScript((String) map.get("Script"));
            }
            if (map.containsKey("FPK")) {
                plugin.setFpk((String) map.get("FPK"));
            }
            if (map.containsKey("ScriptFullNumber")) {
                // The input key ScriptFullNumber is stored through setScriptFullName.
                plugin.setScriptFullName((String) map.get("ScriptFullNumber"));
            }
            if (map.containsKey("ScriptNumber")) {
                plugin.setScriptNumber((String) map.get("ScriptNumber"));
            }
            // 显式 RowKey 优先，否则按序号（从 1 开始）填充
            if (map.containsKey("RowKey")) {
                plugin.setRowKey(((Number) map.get("RowKey")).intValue());
            } else {
                plugin.setRowKey(autoRowKey);
            }
            // The counter goes up for every plugin, even one with an explicit RowKey. For example,
            // [{}, {RowKey:5}, {}] gets row keys 1, 5 and 3.
            autoRowKey++;
            plugins.add(plugin);
        }
        return plugins;
    }

    /**
     * 所有校验规则共有的多语言字段
     */
    private static final Set<String> VALIDATION_LOCALE_FIELDS_COMMON;

    /**
     * 校验规则类型 → 额外的多语言字段名映射表，
     * 供 {@link #fixLocaleStringFields} 和 {@link #unwrapLocaleStringFields} 使用。
     */
    private static final Map<String, Set<String>> VALIDATION_LOCALE_FIELDS_BY_CLASS;
    
    static {
        // Description is localized on every validation type; the per-class map only adds to it.
        Set<String> common = new HashSet<>();
        common.add("Description");
        VALIDATION_LOCALE_FIELDS_COMMON = Collections.unmodifiableSet(common);
        Map<String, Set<String>> byClass = new HashMap<>();
        // Only these three classes have extra localized fields, and "CustomPromp" is spelled as
        // the property is named.
        Set<String> condFields = new HashSet<>(); condFields.add("Message"); byClass.put("ConditionValidation", Collections.unmodifiableSet(condFields));
        Set<String> grpFields = new HashSet<>(); grpFields.add("CustomPromp"); byClass.put("GrpfieldsuniqueValidation", Collections.unmodifiableSet(grpFields));
        Set<String> regexFields = new HashSet<>(); regexFields.add("Message"); byClass.put("RegexValidation", Collections.unmodifiableSet(regexFields));
        VALIDATION_LOCALE_FIELDS_BY_CLASS = Collections.unmodifiableMap(byClass);
    }

    /**
     * 反序列化后，将校验规则的多语言字段按当前语言提取文本，重新包装为 LocaleString。
     *
     * @param validation 反序列化出来的 Validation 对象
     * @param simpleClass 校验规则类的简单类名（如 "ConditionValidation"）
     */
    private static void fixLocaleStringFields(Validation validation, String simpleClass) {
        if (validation == null) {
            return;
        }

        // 收集所有需要处理的字段
        Set<String> fields = new HashSet<>(VALIDATION_LOCALE_FIELDS_COMMON);
        // With a null or unlisted class name, only Description is processed.
        if (simpleClass != null) {
            Set<String> extra = VALIDATION_LOCALE_FIELDS_BY_CLASS.get(simpleClass);
            if (extra != null) {
                fields.addAll(extra);
            }
        }

        // 获取当前语言 ID（用于从 LocaleString 中提取文本）
        String langId = "zh_CN";
        // The language falls back to "zh_CN" when Lang.get() is null, empty or throws anything.
        try {
            String currentLang = (Lang.get() != null) ? Lang.get().toString() : null;
            if (currentLang != null && !currentLang.isEmpty()) {
                langId = currentLang;
            }
        } catch (Throwable ignored) {
        }

        // 逐字段处理
        for (String field : fields) {
            // Each field has its own try block, so a failure on one field still lets the others be
            // rebuilt.
            try {
                switch (field) {
                    case "Description": {
                        // The value is rebuilt from a single text. A null result leaves the
                        // deserialized value untouched.
                        Object desc = validation.getDescription();
                        String descText = extractLocaleText(desc, langId);
                        if (descText != null) {
                            validation.setDescription(new LocaleString(descText));
                        }
                        break;
                    }
                    case "Message":
                        // Message is rebuilt only for ConditionValidation and RegexValidation;
                        // other types are skipped.
                        if (validation instanceof ConditionValidation) {
                            ConditionValidation cv = (ConditionValidation) validation;
                            Object msg = cv.getMessage();
                            String msgText = extractLocaleText(msg, langId);
                            if (msgText != null) {
                                cv.setMessage(new LocaleString(msgText));
                            }
                        } else if (validation instanceof RegexValidation) {
                            RegexValidation rv = (RegexValidation) validation;
                            Object msg = rv.getMessage();
                            String msgText = extractLocaleText(msg, langId);
                            if (msgText != null) {
                                rv.setMessage(new LocaleString(msgText));
                            }
                        }
                        break;
                    case "CustomPromp":
                        // CustomPromp is read and written only on GrpfieldsuniqueValidation.
                        if (validation instanceof GrpfieldsuniqueValidation) {
                            GrpfieldsuniqueValidation gv = (GrpfieldsuniqueValidation) validation;
                            Object prompt = gv.getCustomPromp();
                            String promptText = extractLocaleText(prompt, langId);
                            if (promptText != null) {
                                gv.setCustomPromp(new LocaleString(promptText));
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                logger.warn("Failed to fix LocaleString field '{}' for validation type {}", field, simpleClass, e);
            }
        }
    }

    /**
     * 从 Object（LocaleString / Map<languageId,text> / String 等）中提取指定语言的文本值
     */
    private static String extractLocaleText(Object value, String langId) {
        // The caller treats a null result as leaving the field unchanged.
        if (value == null) {
            return null;
        }

        // 已经是 LocaleString → 优先取当前语言值，其次指定语言，最后任取一个
        if (value instanceof LocaleString) {
            LocaleString ls = (LocaleString) value;
            // Lookup order is the LocaleString's own current-language value, then langId, then any
            // stored value. An empty LocaleString gives null.
            String text = ls.getLocaleValue();
            if (text == null || text.isEmpty()) {
                text = ls.get(langId);
                if (text == null && !ls.isEmpty()) {
                    text = ls.values().iterator().next();
                }
            }
            return text;
        }

        // Map<languageId, text> → 取指定语言
        if (value instanceof Map) {
            // For a plain map, the langId entry is used, falling back to the first value in
            // iteration order.
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) value;
            String text = map.get(langId);
            if (text == null && !map.isEmpty()) {
                text = map.values().iterator().next();
            }
            // A map with no entries gives null.
            return text;
        }

        // 普通值 → toString
        return value.toString();
    }

    /**
     * 序列化后，将 Map 中 {locale:value} 格式的多语言字段拍平为当前语言的文本；
     * 无可用值时移除该字段。
     *
     * @param m          待处理的 Map（可能被修改）
     * @param simpleClass 校验规则类的简单类名（如 "ConditionValidation"）
     */
    @SuppressWarnings("unchecked")
    private static void unwrapLocaleStringFields(Map<String, Object> m, String simpleClass) {
        // The map is changed in place, and a null map is ignored.
        if (m == null) {
            return;
        }

        // 收集所有需要处理的字段
        Set<String> fields = new HashSet<>(VALIDATION_LOCALE_FIELDS_COMMON);
        if (simpleClass != null) {
            Set<String> extra = VALIDATION_LOCALE_FIELDS_BY_CLASS.get(simpleClass);
            if (extra != null) {
                fields.addAll(extra);
            }
        }

        // 获取当前语言 ID
        String localeId = "zh_CN";
        try {
            String currentLang = (Lang.get() != null) ? Lang.get().toString() : null;
            if (currentLang != null && !currentLang.isEmpty()) {
                localeId = currentLang;
            }
        } catch (Throwable ignored) {
        }

        // 逐字段拍平 Map → 指定语言的 String
        for (String field : fields) {
            // Only values that are maps are flattened; plain strings and other values are left as
            // they are.
            Object value = m.get(field);
            if (value instanceof Map) {
                Map<String, Object> localeMap = (Map<String, Object>) value;
                Object unwrapped = localeMap.get(localeId);
                // For example, {"zh_CN":"a","en_US":"b"} with localeId "en_US" becomes "b". With
                // "fr" it becomes the first value in the map's iteration order.
                if (unwrapped == null && !localeMap.isEmpty()) {
                    // 指定语言不存在时取第一个值
                    unwrapped = localeMap.values().iterator().next();
                }
                if (unwrapped != null) {
                    m.put(field, unwrapped.toString());
                } else {
                    // An empty language map, or one whose chosen value is null, is removed from
                    // the result map.
                    m.remove(field);
                }
            }
        }
    }

    /** 校验规则类型 → 反序列化数据类型映射表（静态缓存） */
    private static final Map<String, IDataEntityType> VALIDATION_DATA_TYPES;

    static {
        // Registering these eight validation types with the binder is what lets a _Type_ name
        // resolve to the right subclass when deserializing.
        Map<String, IDataEntityType> dtMap = new HashMap<>();
        dtMap.put("ConditionValidation", OrmUtils.getDataEntityType(ConditionValidation.class));
        dtMap.put("CustValidation", OrmUtils.getDataEntityType(CustValidation.class));
        dtMap.put("DynamicValidation", OrmUtils.getDataEntityType(DynamicValidation.class));
        dtMap.put("GrpfieldsuniqueValidation", OrmUtils.getDataEntityType(GrpfieldsuniqueValidation.class));
        dtMap.put("InProcessValidation", OrmUtils.getDataEntityType(InProcessValidation.class));
        dtMap.put("MustInputValidation", OrmUtils.getDataEntityType(MustInputValidation.class));
        dtMap.put("RefOtherOpValidation", OrmUtils.getDataEntityType(RefOtherOpValidation.class));
        dtMap.put("RegexValidation", OrmUtils.getDataEntityType(RegexValidation.class));
        VALIDATION_DATA_TYPES = Collections.unmodifiableMap(dtMap);
    }

    /**
     * 构建校验规则列表。
     * <p>
     * 使用已注册的校验规则数据类型进行反序列化，任一项失败即抛出异常。
     */
    private static List<Validation> deserializeValidations(List<Map<String, Object>> validationMaps) {
        // Null or empty input returns an empty list, which clears validations when passed to
        // setValidations.
        List<Validation> validations = new ArrayList<>();
        if (validationMaps == null || validationMaps.isEmpty()) {
            return validations;
        }
        // 注册所有校验规则数据类型
        List<IDataEntityType> dts = new ArrayList<>(VALIDATION_DATA_TYPES.values());
        // A new serializer is created per call from the cached type list.
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        int index = 0;
        for (Map<String, Object> map : validationMaps) {
            try {
                // 补全 _Type_ 字段（序列化器需要此字段判断类型）
                Map<String, Object> normalized = normalizeTypeField(map, VALIDATION_TYPE_PREFIX);
                // 从 _Type_ 推导 simpleClass，用于 fixLocaleStringFields
                String fqn = (String) normalized.get("_Type_");
                // The simple class name is the text after the last dot. For example,
                // "kd.bos.metadata.entity.validation.RegexValidation" gives "RegexValidation". A
                // missing _Type_ gives null.
                String simpleClass = (fqn != null) ? fqn.substring(fqn.lastIndexOf('.') + 1) : null;
                // 未生成新 Map 时复制一份，避免修改调用方传入的 map
                Map<String, Object> mutable = (normalized == map) ? new HashMap<>(map) : normalized;
                // 反序列化为具体 Validation 子类
                Validation validation = (Validation) serializer.deserializeFromMap(mutable, null);
                // Null results are skipped without error, so the output list can be shorter than
                // the input.
                if (validation != null) {
                    // 重建多语言字段
                    fixLocaleStringFields(validation, simpleClass);
                    validations.add(validation);
                }
            } catch (Exception e) {
                // The first failing entry aborts the whole list with its index. Callers catch this
                // and fail the request.
                logger.error("Failed to deserialize validation at index {}, raw map keys={}", index,
                        map == null ? "null" : map.keySet(), e);
                // 抛出异常，中止本次构建
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("validations[%1$d] 反序列化失败: %2$s", "MetaOperationService_91", RES_MODULE),
                        index, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), e);
            }
            index++;
        }
        return validations;
    }

    /**
     * 构建操作业务规则列表
     * <p>
     * 用 DcJsonSerializer 反序列化为具体子类，失败的项记录日志后跳过。
     */
    private static List<OpBizRuleElement> deserializeOpBizRules(List<Map<String, Object>> opBizRuleMaps) {
        // Null or empty input returns an empty list.
        List<OpBizRuleElement> opBizRules = new ArrayList<>();
        if (opBizRuleMaps == null || opBizRuleMaps.isEmpty()) {
            return opBizRules;
        }
        List<IDataEntityType> dts = new ArrayList<>();
        // No types are registered with this binder, unlike the validation serializer.
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        for (Map<String, Object> map : opBizRuleMaps) {
            try {
                // 补全 _Type_ 字段
                Map<String, Object> normalized = normalizeTypeField(map, OP_BIZ_RULE_TYPE_PREFIX);
                OpBizRuleElement rule = (OpBizRuleElement) serializer.deserializeFromMap(normalized, null);
                if (rule != null) {
                    opBizRules.add(rule);
                }
            } catch (Exception e) {
                logger.warn("Failed to deserialize opBizRule", e);
            }
        }
        return opBizRules;
    }

    /**
     * 规范化元素类型字段：根据 "Type" 字段补全 {@code _Type_}。
     * <p>
     * 已有 {@code _Type_} 时不处理；"Type" 为简短类型名时补全前缀，已是完整类名时直接使用。
     *
     * @param map 原始 Map
     * @param typePrefix 类型前缀（如 {@code kd.bos.metadata.entity.validation.}）
     * @return 补全后的新 Map；无需补全时返回原 Map
     */
    private static Map<String, Object> normalizeTypeField(Map<String, Object> map, String typePrefix) {
        // An existing _Type_ returns the same map. Otherwise a string Type is copied into a new
        // map: "X" becomes typePrefix + "X" and "a.b.C" stays "a.b.C". A missing or non-string
        // Type returns the original map, which must not be null.
        if (map.containsKey("_Type_")) {
            return map; // 已有 _Type_，无需处理
        }
        Object typeValue = map.get("Type");
        if (typeValue instanceof String) {
            String shortName = (String) typeValue;
            // 如果已经是完整类名格式则直接使用
            if (shortName.contains(".")) {
                Map<String, Object> normalized = new HashMap<>(map);
                normalized.put("_Type_", shortName);
                return normalized;
            }
            // 补全前缀
            String fullName = typePrefix + shortName;
            Map<String, Object> normalized = new HashMap<>(map);
            normalized.put("_Type_", fullName);
            return normalized;
        }
        return map;
    }

    /**
     * 将字符串ID列表转换为 FieldId 对象列表
     *
     * @param fieldIds 字段ID列表
     * @return FieldId 对象列表
     */
    private static List<FieldId> buildRefreshFields(List<String> fieldIds) {
        // Blank ids are dropped and duplicates kept. A null input yields an empty list, which
        // clears the refresh fields.
        List<FieldId> refreshFields = new ArrayList<>();
        if (fieldIds == null) {
            return refreshFields;
        }
        for (String id : fieldIds) {
            if (StringUtils.isNotBlank(id)) {
                refreshFields.add(new FieldId(id));
            }
        }
        return refreshFields;
    }

    // ==================== 操作参数反序列化 ====================

    /**
     * 反序列化操作参数
     *
     * @param parameterMap 参数 Map
     * @return 操作参数对象，参数为空时返回 null
     */
    static OperationParameter deserializeParameter(Map<String, Object> parameterMap) {
        // Null or empty input gives null instead of an empty parameter object. No types are
        // registered, so the map itself must identify the concrete class.
        if (parameterMap == null || parameterMap.isEmpty()) {
            return null;
        }
        List<IDataEntityType> dts = new ArrayList<>();
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        return (OperationParameter) serializer.deserializeFromMap(parameterMap, null);
    }

    /**
     * 对日志参数进行清理，防止日志注入
     */
    private static String sanitizeLogParam(String input) {
        // Carriage returns, line feeds and tabs become underscores, so "a\r\nb" is logged as
        // "a__b". A null input logs as "null".
        if (input == null) {
            return "null";
        }
        return input.replaceAll("[\\r\\n\\t]", "_");
    }
}
