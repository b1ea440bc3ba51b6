/*
 * Registers, updates and deletes plugin entries stored inside designer metadata. The target can be
 * the plugin list of a bill form, its list form, its mobile form or its mobile list form, the
 * basedata controller list of a base entity, or the plugin list of one operation on the main
 * entity. Every public entry point first validates its parameter, resolves the form number to a
 * form id, reads the form metadata and checks that it is editable. It then locates the target
 * plugin list according to the target type. The list is changed in place on the loaded metadata
 * objects, and the form is saved through MetadataUtil.saveAndLog, together with the entity
 * metadata for operation and controller targets. No state is kept between calls, and every
 * failure, including exceptions, is returned as a PluginRegistrationResult rather than thrown.
 */
package kd.bos.designer.property.plugin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 标准插件注册服务。
 * <p>
 * 直接读写表单元数据插件列表，实现插件的注册、修改和删除。
 *
 */
public class MetaPluginRegistrationService {

    /**
     * Shared by all the static methods and used only when an exception is turned into a failure
     * result, so the caller sees the message while the stack trace goes to the log.
     */
    private static final Log logger = LogFactory.getLog(MetaPluginRegistrationService.class);

    /**
     * 注册标准插件到表单元数据中。
     * <p>
     * 生成插件条目并追加到对应位置的插件列表中，保存到元数据。 如果插件类名已存在，跳过重复注册。
     *
     * @param param
     *            注册参数
     * @return 注册结果
     */
    public static PluginRegistrationResult registerPlugin(PluginRegistrationParam param) {
        // 1. 参数校验
        PluginRegistrationResult validateResult = validateParam(param);
        // validateParam returns null when every check passes, so a non-null value is already the
        // failure result and is returned unchanged.
        if (validateResult != null) {
            return validateResult;
        }

        // Taken before the try so the catch block can include it in the log line.
        String formNumber = param.getFormNumber();

        // Everything from the form lookup to the save runs inside this try, so any runtime
        // exception from metadata access or from the registration helpers becomes a failure result
        // instead of propagating to the caller.
        try {
            // 2. 查找表单元数据
            String formId = MetadataUtil.getFormIdByNumber(formNumber);
            // A blank id means no form exists for the number, and the number itself is echoed in
            // the message.
            if (StringUtils.isBlank(formId)) {
                return PluginRegistrationResult
                    .fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "MetaPluginRegistrationService_14", "bos-designer-ai", new Object[0]), formNumber));
            }

            // 3. 读取表单元数据
            FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
            if (formMetadata == null) {
                return PluginRegistrationResult
                    .fail(String.format(ResManager.loadKDString("读取表单元数据失败: %1$s。", "MetaPluginRegistrationService_15", "bos-designer-ai", new Object[0]), formNumber));
            }

            // checkEditable returns a ready message when the form cannot be changed and null
            // otherwise. It runs before any plugin list is touched, so a rejected form is never
            // modified.
            String editableError = MetadataUtil.checkEditable(formId, formNumber, formMetadata);
            if (editableError != null) {
                return PluginRegistrationResult.fail(editableError);
            }

            // 4. 根据注册目标获取插件列表
            PluginRegistrationParam.TargetType targetType = param.getTargetType();
            // Operation and basedata controller plugins live in the entity metadata, so they take
            // separate paths that also save the entity. Every other target type falls through to
            // registerFormPlugin, whose switch rejects what it does not handle.
            if (targetType == PluginRegistrationParam.TargetType.OPERATION) {
                return registerOperationPlugin(formMetadata, param);
            } else if (targetType == PluginRegistrationParam.TargetType.BASEDATA_CONTROLLER) {
                return registerBasedataControllerPlugin(formMetadata, param);
            }
            // Reached for BILL_FORM, LIST_FORM, MOBILE_BILL_FORM, MOBILE_LIST_FORM and any other
            // non-entity value.
            return registerFormPlugin(formMetadata, param);

        } catch (Exception e) {
            // The form number comes from the caller, so it passes through sanitizeLogParam before
            // being written. The exception message goes into the returned result, not only the
            // log.
            logger.error("Plugin registration error, formNumber={}", sanitizeLogParam(formNumber), e);
            return PluginRegistrationResult
                .fail(String.format(ResManager.loadKDString("插件注册异常: %1$s。", "MetaPluginRegistrationService_16", "bos-designer-ai", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 注册表单/模型类型插件。
     *
     * @param formMetadata
     *            表单元数据
     * @param param
     *            注册参数
     * @return 注册结果
     */
    private static PluginRegistrationResult registerFormPlugin(FormMetadata formMetadata,
        PluginRegistrationParam param) {

        // All four form targets hang off this root node: either the bill form's own plugins or,
        // through the three helper methods, the plugins of its list, mobile and mobile list
        // sub-metadata.
        FormAp rootAp = formMetadata.getRootAp();
        if (rootAp == null) {
            return PluginRegistrationResult
                .fail(ResManager.loadKDString("表单元数据rootAp为空。", "MetaPluginRegistrationService_17", "bos-designer-ai", new Object[0]));
        }

        // 获取目标 FormAp 的插件列表
        List<Plugin> targetPlugins;
        // The label only appears in result details and error messages. For example, BILL_FORM
        // produces details such as "Registered: [BillForm]" followed by the class name.
        String targetLabel;
        // OPERATION and BASEDATA_CONTROLLER never reach this switch because registerPlugin
        // branches on them first, so the default case only covers any remaining enum value.
        switch (param.getTargetType()) {
            case BILL_FORM:
                targetPlugins = rootAp.getPlugins();
                targetLabel = "BillForm";
                break;
            case LIST_FORM:
                targetLabel = "ListForm";
                targetPlugins = getListFormPlugins(rootAp);
                break;
            case MOBILE_BILL_FORM:
                targetLabel = "MobileBillForm";
                targetPlugins = getMobileFormPlugins(rootAp);
                break;
            case MOBILE_LIST_FORM:
                targetLabel = "MobileListForm";
                targetPlugins = getMobileListFormPlugins(rootAp);
                break;
            default:
                return PluginRegistrationResult.fail(String
                    .format(ResManager.loadKDString("不支持的注册目标类型: %1$s。", "MetaPluginRegistrationService_18", "bos-designer-ai", new Object[0]), String.valueOf(param.getTargetType())));
        }

        // The helpers return null when the root is not a BillFormAp or when the requested
        // sub-metadata or its root is missing. A missing list is reported as a failure rather than
        // being created.
        if (targetPlugins == null) {
            return PluginRegistrationResult
                .fail(String.format(ResManager.loadKDString("%1$s元数据不存在，无法注册插件。", "MetaPluginRegistrationService_19", "bos-designer-ai", new Object[0]), targetLabel));
        }

        // 检查重复
        if (isPluginExists(targetPlugins, param)) {
            // A duplicate is treated as a success, not a failure: the result counts one skipped
            // plugin, no registered count is set, and nothing is saved.
            PluginRegistrationResult result =
                PluginRegistrationResult.success(ResManager.loadKDString("插件已存在，跳过注册。", "MetaPluginRegistrationService_20", "bos-designer-ai", new Object[0]));
            result.setSkippedCount(1);
            result.addDetail("Skipped(exists): [" + targetLabel + "] " + param.getClassName());
            return result;
        }

        // 构建插件并添加
        Plugin plugin = buildPlugin(param, targetPlugins);
        // The new entry is appended to the live list held by formMetadata, so saving formMetadata
        // below persists it. buildPlugin has already read this same list to pick the row key,
        // which is why it must run before the add.
        targetPlugins.add(plugin);

        // Only the form metadata is saved here, because all four form targets, including the list
        // and mobile sub-metadata, are reached through it.
        return saveFormMetadata(param.getFormNumber(), formMetadata, targetLabel, param.getClassName());
    }

    /**
     * 获取 ListForm 的插件列表。
     *
     * @param rootAp
     *            表单根节点
     * @return 插件列表，如果不存在返回 null
     */
    private static List<Plugin> getListFormPlugins(FormAp rootAp) {
        // Only a BillFormAp carries list and mobile sub-metadata. Any other root yields null, and
        // registration then fails with the metadata-not-found message.
        if (!(rootAp instanceof BillFormAp)) {
            return null;
        }
        // Both the sub-metadata and its root node must exist. Otherwise null is returned rather
        // than an empty list, so callers can tell a missing list form apart from one that has no
        // plugins.
        FormMetadata listMeta = ((BillFormAp)rootAp).getListMeta();
        if (listMeta != null && listMeta.getRootAp() != null) {
            return listMeta.getRootAp().getPlugins();
        }
        return null;
    }

    /**
     * Same pattern as getListFormPlugins, but reads the bill's mobile form metadata. Returns null
     * when the root is not a bill form or when the mobile metadata or its root is absent.
     */
    private static List<Plugin> getMobileFormPlugins(FormAp rootAp) {
        if (!(rootAp instanceof BillFormAp)) {
            return null;
        }
        FormMetadata mobMeta = ((BillFormAp)rootAp).getMobMeta();
        if (mobMeta != null && mobMeta.getRootAp() != null) {
            return mobMeta.getRootAp().getPlugins();
        }
        return null;
    }

    /**
     * Same pattern for the mobile list metadata. The three helpers are also used by
     * loadPluginContext, so registration, update and delete resolve the same list for a given
     * target type.
     */
    private static List<Plugin> getMobileListFormPlugins(FormAp rootAp) {
        if (!(rootAp instanceof BillFormAp)) {
            return null;
        }
        FormMetadata mobListMeta = ((BillFormAp)rootAp).getMobListMeta();
        if (mobListMeta != null && mobListMeta.getRootAp() != null) {
            return mobListMeta.getRootAp().getPlugins();
        }
        return null;
    }

    /**
     * 注册个性化控制器（BasedataController）类型插件。
     * <p>
     * 个性化控制器插件存储在实体元数据 BaseEntity 的 basedatacontrollers 列表中， 需要同时更新表单元数据和实体元数据。
     *
     * @param formMetadata
     *            表单元数据
     * @param param
     *            注册参数
     * @return 注册结果
     */
    private static PluginRegistrationResult registerBasedataControllerPlugin(FormMetadata formMetadata,
        PluginRegistrationParam param) {

        // 获取关联的实体元数据
        String entityId = formMetadata.getEntityId();
        // Controller plugins are stored on the entity, so a form with no linked entity id cannot
        // take one.
        if (StringUtils.isBlank(entityId)) {
            return PluginRegistrationResult
                .fail(ResManager.loadKDString("表单未关联实体元数据。", "MetaPluginRegistrationService_21", "bos-designer-ai", new Object[0]));
        }

        // The entity is read separately from the form. A null result, a null item list and an
        // empty item list are all reported as the same read failure.
        EntityMetadata entityMetadata = MetadataUtil.readEntityMetadata(entityId);
        if (entityMetadata == null || entityMetadata.getItems() == null || entityMetadata.getItems().isEmpty()) {
            return PluginRegistrationResult
                .fail(ResManager.loadKDString("读取实体元数据失败。", "MetaPluginRegistrationService_22", "bos-designer-ai", new Object[0]));
        }

        // Only the first item is examined, and it is treated as the entity that owns the
        // controller list.
        Object item = entityMetadata.getItems().get(0);
        // The item must be a BaseEntity, the type that provides getBasedataControllers.
        if (!(item instanceof BaseEntity)) {
            return PluginRegistrationResult.fail(
                ResManager.loadKDString("主实体不是基础资料实体，无法注册个性化控制器。", "MetaPluginRegistrationService_BC_0", "bos-designer-ai", new Object[0]));
        }

        BaseEntity baseEntity = (BaseEntity)item;
        // This list is used directly. If it were null, the add below would throw and
        // registerPlugin's catch would turn that into a failure result.
        List<Plugin> targetPlugins = baseEntity.getBasedataControllers();

        // 检查重复
        if (isPluginExists(targetPlugins, param)) {
            PluginRegistrationResult result =
                PluginRegistrationResult.success(ResManager.loadKDString("插件已存在，跳过注册。", "MetaPluginRegistrationService_20", "bos-designer-ai", new Object[0]));
            result.setSkippedCount(1);
            result.addDetail("Skipped(exists): [BasedataController] " + param.getClassName());
            return result;
        }

        // 构建插件并添加到实体元数据
        Plugin plugin = buildPlugin(param, targetPlugins);
        // The change is made on the entity object held by entityMetadata, which is why both
        // metadata objects are passed to the save call below.
        targetPlugins.add(plugin);

        // The label is fixed here, so the details read "Registered: [BasedataController]" followed
        // by the class name.
        return saveFormAndEntityMetadata(param.getFormNumber(), formMetadata, entityMetadata, "BasedataController",
            param.getClassName());
    }

    /**
     * 注册操作类型插件。
     * <p>
     * 操作插件存储在实体元数据 MainEntity 的 Operation 列表中， 需要同时更新表单元数据和实体元数据。
     *
     * @param formMetadata
     *            表单元数据
     * @param param
     *            注册参数
     * @return 注册结果
     */
    private static PluginRegistrationResult registerOperationPlugin(FormMetadata formMetadata,
        PluginRegistrationParam param) {

        // 获取关联的实体元数据
        String entityId = formMetadata.getEntityId();
        if (StringUtils.isBlank(entityId)) {
            return PluginRegistrationResult
                .fail(ResManager.loadKDString("表单未关联实体元数据。", "MetaPluginRegistrationService_21", "bos-designer-ai", new Object[0]));
        }

        EntityMetadata entityMetadata = MetadataUtil.readEntityMetadata(entityId);
        if (entityMetadata == null || entityMetadata.getItems() == null || entityMetadata.getItems().isEmpty()) {
            return PluginRegistrationResult
                .fail(ResManager.loadKDString("读取实体元数据失败。", "MetaPluginRegistrationService_22", "bos-designer-ai", new Object[0]));
        }

        // 获取主实体的 MainEntity
        Object item = entityMetadata.getItems().get(0);
        if (!(item instanceof MainEntity)) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("实体元数据类型不匹配。", "MetaPluginRegistrationService_23", "bos-designer-ai", new Object[0]));
        }

        MainEntity mainEntity = (MainEntity)item;
        // An entity that has no operations, whether the list is null or empty, fails here with its
        // own message before any key lookup.
        List<Operation> operations = mainEntity.getOperations();
        if (operations == null || operations.isEmpty()) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("实体上没有操作定义。", "MetaPluginRegistrationService_24", "bos-designer-ai", new Object[0]));
        }

        // 查找目标操作（按键匹配，不区分大小写）
        Operation targetOp = null;
        // The first operation whose key matches while ignoring case is chosen, so a key given as
        // SAVE finds an operation keyed save; later matches are never examined. validateParam has
        // already ensured the key is not blank.
        for (Operation op : operations) {
            if (param.getOperationKey().equalsIgnoreCase(op.getKey())) {
                targetOp = op;
                break;
            }
        }
        if (targetOp == null) {
            return PluginRegistrationResult
                .fail(String.format(ResManager.loadKDString("未找到操作: %1$s。", "MetaPluginRegistrationService_25", "bos-designer-ai", new Object[0]), param.getOperationKey()));
        }

        // Plugins attach to the chosen operation, not to the entity, so the duplicate check and
        // the row key are scoped to that one operation's list.
        List<Plugin> opPlugins = targetOp.getPlugins();

        // 检查重复
        if (isPluginExists(opPlugins, param)) {
            PluginRegistrationResult result =
                PluginRegistrationResult.success(ResManager.loadKDString("插件已存在，跳过注册。", "MetaPluginRegistrationService_20", "bos-designer-ai", new Object[0]));
            result.setSkippedCount(1);
            result.addDetail("Skipped(exists): [Operation-" + param.getOperationKey() + "] " + param.getClassName());
            return result;
        }

        // 构建插件并添加到实体元数据
        Plugin plugin = buildPlugin(param, opPlugins);
        // This changes the operation inside mainEntity, which belongs to entityMetadata, so the
        // entity must be saved alongside the form.
        opPlugins.add(plugin);

        // The operation key is folded into the label. For example, the key audit produces details
        // such as "Registered: [Operation-audit]" followed by the class name.
        return saveFormAndEntityMetadata(param.getFormNumber(), formMetadata, entityMetadata,
            "Operation-" + param.getOperationKey(), param.getClassName());
    }

    /**
     * 保存表单元数据并返回成功结果。
     *
     * @param formNumber
     *            表单编码
     * @param formMetadata
     *            表单元数据
     * @param targetLabel
     *            注册目标标签
     * @param className
     *            插件类名
     * @return 注册结果
     */
    private static PluginRegistrationResult saveFormMetadata(String formNumber, FormMetadata formMetadata,
        String targetLabel, String className) {
        try {
            // saveAndLog reports its outcome through a map, and only the success and message keys
            // are read from it.
            Map<String, Object> saveResult = MetadataUtil.saveAndLog(formNumber, formMetadata);
            // Boolean.TRUE.equals treats a missing, null or non-Boolean success value as a failure
            // rather than throwing.
            if (Boolean.TRUE.equals(saveResult.get("success"))) {
                PluginRegistrationResult result =
                    PluginRegistrationResult.success(ResManager.loadKDString("注册成功。", "MetaPluginRegistrationService_26", "bos-designer-ai", new Object[0]));
                result.setRegisteredCount(1);
                result.addDetail("Registered: [" + targetLabel + "] " + className);
                return result;
            } else {
                // String.valueOf below turns a missing message into the text null instead of
                // breaking the format call.
                String msg = (String)saveResult.get("message");
                return PluginRegistrationResult
                    .fail(String.format(ResManager.loadKDString("元数据保存失败: %1$s。", "MetaPluginRegistrationService_27", "bos-designer-ai", new Object[0]), String.valueOf(msg)));
            }
        } catch (Exception e) {
            logger.error("Failed to save form metadata", e);
            return PluginRegistrationResult
                .fail(String.format(ResManager.loadKDString("保存表单元数据异常: %1$s。", "MetaPluginRegistrationService_28", "bos-designer-ai", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 保存表单和实体元数据并返回成功结果。
     * <p>
     * 用于操作插件和个性化控制器插件的注册，这些插件需要同时更新表单元数据和实体元数据。
     *
     * @param formNumber
     *            表单编码
     * @param formMetadata
     *            表单元数据
     * @param entityMetadata
     *            实体元数据
     * @param targetLabel
     *            注册目标标签
     * @param className
     *            插件类名
     * @return 注册结果
     */
    private static PluginRegistrationResult saveFormAndEntityMetadata(String formNumber, FormMetadata formMetadata,
        EntityMetadata entityMetadata, String targetLabel, String className) {
        try {
            // This is the three-argument overload: the form and entity metadata go through the
            // same save call under the form number.
            Map<String, Object> saveResult = MetadataUtil.saveAndLog(formNumber, formMetadata, entityMetadata);
            if (Boolean.TRUE.equals(saveResult.get("success"))) {
                PluginRegistrationResult result =
                    PluginRegistrationResult.success(ResManager.loadKDString("注册成功。", "MetaPluginRegistrationService_26", "bos-designer-ai", new Object[0]));
                result.setRegisteredCount(1);
                result.addDetail("Registered: [" + targetLabel + "] " + className);
                return result;
            } else {
                String msg = (String)saveResult.get("message");
                return PluginRegistrationResult
                    .fail(String.format(ResManager.loadKDString("元数据保存失败: %1$s。", "MetaPluginRegistrationService_27", "bos-designer-ai", new Object[0]), String.valueOf(msg)));
            }
        } catch (Exception e) {
            logger.error("Failed to save metadata", e);
            return PluginRegistrationResult
                .fail(String.format(ResManager.loadKDString("保存元数据异常: %1$s。", "MetaPluginRegistrationService_29", "bos-designer-ai", new Object[0]), e.getMessage()));
        }
    }

    // ========== 插件修改和删除 ==========

    /**
     * 修改已注册插件的属性。
     *
     * @param param
     *            修改参数
     * @return 修改结果
     */
    public static PluginRegistrationResult updatePlugin(PluginUpdateParam param) {
        // 1. 参数校验
        if (param == null) {
            // These checks mirror validateParam, except that no plugin type or fpk rule applies
            // here.
            return PluginRegistrationResult.fail(ResManager.loadKDString("参数不能为空。", "MetaPluginRegistrationService_30", "bos-designer-ai", new Object[0]));
        }
        if (StringUtils.isBlank(param.getFormNumber())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("表单编码不能为空。", "MetaPluginRegistrationService_1", "bos-designer-ai", new Object[0]));
        }
        if (StringUtils.isBlank(param.getClassName())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("插件类名不能为空。", "MetaPluginRegistrationService_2", "bos-designer-ai", new Object[0]));
        }
        if (param.getTargetType() == null) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("注册目标类型不能为空。", "MetaPluginRegistrationService_3", "bos-designer-ai", new Object[0]));
        }
        if (param.getTargetType() == PluginRegistrationParam.TargetType.OPERATION
            && StringUtils.isBlank(param.getOperationKey())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("操作类型插件必须指定operationKey。", "MetaPluginRegistrationService_4", "bos-designer-ai", new Object[0]));
        }
        // A request that names no property to change is refused before any metadata is read.
        if (!param.hasAnyUpdate()) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("至少需要指定一个要修改的属性。", "MetaPluginRegistrationService_31", "bos-designer-ai", new Object[0]));
        }

        String formNumber = param.getFormNumber();
        try {
            // 2. 加载元数据并获取目标插件列表
            PluginContext ctx = loadPluginContext(formNumber, param.getTargetType(), param.getOperationKey());
            // loadPluginContext reports expected failures by filling error and returning early,
            // which can leave the other fields partly set. So error must be checked before plugins
            // or metadata are used.
            if (ctx.error != null) {
                return PluginRegistrationResult.fail(ctx.error);
            }

            // 3. 查找目标插件
            Plugin targetPlugin = findPlugin(ctx.plugins, param.getClassName());
            // findPlugin matches the class name exactly and returns the first hit, so if two
            // entries share a class name, only the first one is changed.
            if (targetPlugin == null) {
                return PluginRegistrationResult
                    .fail(String.format(ResManager.loadKDString("未找到插件: %1$s。", "MetaPluginRegistrationService_32", "bos-designer-ai", new Object[0]), param.getClassName()));
            }

            // 4. 按需修改属性
            if (param.getEnabled() != null) {
                // Each property changes only when the parameter carries a non-null value, so null
                // means "keep the current value". An empty string for description, bizAppId or fpk
                // is applied and replaces the old value. Class name, type and row key are never
                // changed.
                targetPlugin.setEnabled(param.getEnabled());
            }
            if (param.getDescription() != null) {
                targetPlugin.setDescription(param.getDescription());
            }
            if (param.getBizAppId() != null) {
                targetPlugin.setBizAppId(param.getBizAppId());
            }
            if (param.getFpk() != null) {
                targetPlugin.setFpk(param.getFpk());
            }

            // 5. 保存元数据
            return saveByTargetType(formNumber, ctx, param.getTargetType(), param.getClassName(),
                ResManager.loadKDString("修改插件成功。", "MetaPluginRegistrationService_33", "bos-designer-ai", new Object[0]));

        } catch (Exception e) {
            // As in registration, the exception becomes a failure result, and the caller-supplied
            // form number is cleaned before logging.
            logger.error("Update plugin error, formNumber={}", sanitizeLogParam(formNumber), e);
            return PluginRegistrationResult
                .fail(String.format(ResManager.loadKDString("修改插件异常: %1$s。", "MetaPluginRegistrationService_34", "bos-designer-ai", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 删除已注册的插件。
     *
     * @param param
     *            删除参数
     * @return 删除结果
     */
    public static PluginRegistrationResult deletePlugin(PluginDeleteParam param) {
        // 1. 参数校验
        if (param == null) {
            // Same validation as updatePlugin without the hasAnyUpdate rule, since a delete only
            // needs to identify the plugin.
            return PluginRegistrationResult.fail(ResManager.loadKDString("参数不能为空。", "MetaPluginRegistrationService_30", "bos-designer-ai", new Object[0]));
        }
        if (StringUtils.isBlank(param.getFormNumber())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("表单编码不能为空。", "MetaPluginRegistrationService_1", "bos-designer-ai", new Object[0]));
        }
        if (StringUtils.isBlank(param.getClassName())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("插件类名不能为空。", "MetaPluginRegistrationService_2", "bos-designer-ai", new Object[0]));
        }
        if (param.getTargetType() == null) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("注册目标类型不能为空。", "MetaPluginRegistrationService_3", "bos-designer-ai", new Object[0]));
        }
        if (param.getTargetType() == PluginRegistrationParam.TargetType.OPERATION
            && StringUtils.isBlank(param.getOperationKey())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("操作类型插件必须指定operationKey。", "MetaPluginRegistrationService_4", "bos-designer-ai", new Object[0]));
        }

        String formNumber = param.getFormNumber();
        try {
            // 2. 加载元数据并获取目标插件列表
            PluginContext ctx = loadPluginContext(formNumber, param.getTargetType(), param.getOperationKey());
            if (ctx.error != null) {
                return PluginRegistrationResult.fail(ctx.error);
            }

            // 3. 查找并删除插件
            boolean removed = false;
            // An explicit Iterator is used so the entry can be removed while walking the list
            // without a ConcurrentModificationException.
            for (Iterator<Plugin> it = ctx.plugins.iterator(); it.hasNext();) {
                Plugin p = it.next();
                // The comparison is exact and case-sensitive, and the loop stops at the first
                // match, so only one entry is removed even if the class name appears twice.
                if (param.getClassName().equals(p.getClassName())) {
                    it.remove();
                    removed = true;
                    break;
                }
            }
            // Nothing is saved when no entry matched, so deleting an unknown class leaves the
            // stored metadata unchanged.
            if (!removed) {
                return PluginRegistrationResult
                    .fail(String.format(ResManager.loadKDString("未找到插件: %1$s。", "MetaPluginRegistrationService_32", "bos-designer-ai", new Object[0]), param.getClassName()));
            }

            // 4. 保存元数据
            return saveByTargetType(formNumber, ctx, param.getTargetType(), param.getClassName(),
                ResManager.loadKDString("删除插件成功。", "MetaPluginRegistrationService_35", "bos-designer-ai", new Object[0]));

        } catch (Exception e) {
            logger.error("Delete plugin error, formNumber={}", sanitizeLogParam(formNumber), e);
            return PluginRegistrationResult
                .fail(String.format(ResManager.loadKDString("删除插件异常: %1$s。", "MetaPluginRegistrationService_36", "bos-designer-ai", new Object[0]), e.getMessage()));
        }
    }

    // ========== 共享辅助方法 ==========

    /** 插件操作上下文：持有表单元数据、实体元数据和目标插件列表 */
    private static class PluginContext {
        /**
         * Set as soon as the form is read. saveByTargetType saves it for every target type.
         */
        private FormMetadata formMetadata;
        /**
         * Filled only for operation and controller targets; it stays null for form targets.
         */
        private EntityMetadata entityMetadata; // 操作类型和个性化控制器需要实体元数据
        /**
         * The live list inside the loaded metadata. Callers change it in place, so saving
         * formMetadata or entityMetadata persists the change.
         */
        private List<Plugin> plugins;
        /**
         * A non-null value means loading stopped at that step, and the other fields hold whatever
         * had been set before it.
         */
        private String error;
    }

    /**
     * 加载表单元数据并定位目标插件列表。
     * <p>
     * 统一处理表单查找、元数据读取和插件列表定位逻辑，供 update 和 delete 复用。
     *
     * @param formNumber
     *            表单编码
     * @param targetType
     *            注册目标类型
     * @param operationKey
     *            操作标识（仅 OPERATION 类型需要）
     * @return 插件上下文，如果有错误则 error 字段非空
     */
    private static PluginContext loadPluginContext(String formNumber, PluginRegistrationParam.TargetType targetType,
        String operationKey) {
        // All outcomes travel in this one object, so callers check error instead of catching
        // exceptions for expected failures.
        PluginContext ctx = new PluginContext();

        // The first steps mirror registerPlugin: resolve the id, read the form, and check that it
        // is editable.
        String formId = MetadataUtil.getFormIdByNumber(formNumber);
        if (StringUtils.isBlank(formId)) {
            ctx.error =
                String.format(ResManager.loadKDString("表单不存在: %1$s。", "MetaPluginRegistrationService_14", "bos-designer-ai", new Object[0]), formNumber);
            return ctx;
        }

        ctx.formMetadata = MetadataUtil.readFormMetadata(formId);
        if (ctx.formMetadata == null) {
            ctx.error =
                String.format(ResManager.loadKDString("读取表单元数据失败: %1$s。", "MetaPluginRegistrationService_15", "bos-designer-ai", new Object[0]), formNumber);
            return ctx;
        }

        // This check happens before any list is located, so both update and delete refuse a form
        // rejected by checkEditable without touching it.
        String loadEditableError = MetadataUtil.checkEditable(formId, formNumber, ctx.formMetadata);
        if (loadEditableError != null) {
            ctx.error = loadEditableError;
            return ctx;
        }

        // 根据目标类型定位插件列表
        if (targetType == PluginRegistrationParam.TargetType.OPERATION
            || targetType == PluginRegistrationParam.TargetType.BASEDATA_CONTROLLER) {
            // OPERATION / BASEDATA_CONTROLLER: 实体元数据
            String entityId = ctx.formMetadata.getEntityId();
            // Operation and controller plugins are looked up on the entity, so the form must name
            // one.
            if (StringUtils.isBlank(entityId)) {
                ctx.error = ResManager.loadKDString("表单未关联实体元数据。", "MetaPluginRegistrationService_21", "bos-designer-ai", new Object[0]);
                return ctx;
            }

            // Stored in the context so that saveByTargetType saves the same entity object whose
            // list gets changed.
            ctx.entityMetadata = MetadataUtil.readEntityMetadata(entityId);
            if (ctx.entityMetadata == null || ctx.entityMetadata.getItems() == null || ctx.entityMetadata.getItems().isEmpty()) {
                ctx.error = ResManager.loadKDString("读取实体元数据失败。", "MetaPluginRegistrationService_22", "bos-designer-ai", new Object[0]);
                return ctx;
            }

            Object item = ctx.entityMetadata.getItems().get(0);
            // For both entity-backed targets, the first item must be a MainEntity. A controller
            // target must also be a BaseEntity, which is checked next.
            if (!(item instanceof MainEntity)) {
                ctx.error = ResManager.loadKDString("实体元数据类型不匹配。", "MetaPluginRegistrationService_23", "bos-designer-ai", new Object[0]);
                return ctx;
            }

            if (targetType == PluginRegistrationParam.TargetType.BASEDATA_CONTROLLER) {
                if (!(item instanceof BaseEntity)) {
                    ctx.error = ResManager.loadKDString("主实体不是基础资料实体，无法操作个性化控制器。", "MetaPluginRegistrationService_BC_1", "bos-designer-ai", new Object[0]);
                    return ctx;
                }
                // The controller list is returned as it is and may be null. In that case
                // findPlugin returns null and an update reports that the plugin was not found.
                ctx.plugins = ((BaseEntity)item).getBasedataControllers();
            } else {
                MainEntity mainEntity = (MainEntity)item;
                Operation targetOp = null;
                // A null operation list is not reported separately here; it simply ends in the
                // operation-not-found message.
                if (mainEntity.getOperations() != null) {
                    for (Operation op : mainEntity.getOperations()) {
                        // operationKey is non-null here because both callers reject a blank key
                        // for OPERATION before loading. Matching ignores case, as in registration.
                        if (operationKey.equalsIgnoreCase(op.getKey())) {
                            targetOp = op;
                            break;
                        }
                    }
                }
                if (targetOp == null) {
                    ctx.error = String.format(ResManager.loadKDString("未找到操作: %1$s。", "MetaPluginRegistrationService_25", "bos-designer-ai", new Object[0]), operationKey);
                    return ctx;
                }
                ctx.plugins = targetOp.getPlugins();
            }
        } else {
            // 其他类型: 表单元数据
            FormAp rootAp = ctx.formMetadata.getRootAp();
            // Form targets follow the same routing as registerFormPlugin, including the three
            // sub-metadata helpers.
            if (rootAp == null) {
                ctx.error = ResManager.loadKDString("表单元数据rootAp为空。", "MetaPluginRegistrationService_17", "bos-designer-ai", new Object[0]);
                return ctx;
            }

            // targetType is non-null because callers reject a null type first. OPERATION and
            // BASEDATA_CONTROLLER are handled above, so the default case covers any other value.
            switch (targetType) {
                case BILL_FORM:
                    ctx.plugins = rootAp.getPlugins();
                    break;
                case LIST_FORM:
                    ctx.plugins = getListFormPlugins(rootAp);
                    break;
                case MOBILE_BILL_FORM:
                    ctx.plugins = getMobileFormPlugins(rootAp);
                    break;
                case MOBILE_LIST_FORM:
                    ctx.plugins = getMobileListFormPlugins(rootAp);
                    break;
                default:
                    ctx.error = String
                        .format(ResManager.loadKDString("不支持的注册目标类型: %1$s。", "MetaPluginRegistrationService_18", "bos-designer-ai", new Object[0]), String.valueOf(targetType));
                    return ctx;
            }

            // The message uses the enum name, for example LIST_FORM, where registration shows
            // ListForm.
            if (ctx.plugins == null) {
                ctx.error = String.format(ResManager.loadKDString("%1$s元数据不存在，无法注册插件。", "MetaPluginRegistrationService_19", "bos-designer-ai", new Object[0]), targetType.name());
                return ctx;
            }
        }

        // Reaching here means error is null and the target list has been located; only the
        // controller path can still leave plugins null.
        return ctx;
    }

    /**
     * 在插件列表中按类名查找插件。
     *
     * @param plugins
     *            插件列表
     * @param className
     *            插件类名
     * @return 找到的插件，未找到返回 null
     */
    private static Plugin findPlugin(List<Plugin> plugins, String className) {
        // A null list counts as "not found" rather than as an error.
        if (plugins == null) {
            return null;
        }
        for (Plugin p : plugins) {
            // className must be non-null here, and both callers reject a blank class name first.
            // Matching is exact and case-sensitive, unlike the operation key lookup.
            if (className.equals(p.getClassName())) {
                return p;
            }
        }
        return null;
    }

    /**
     * 根据目标类型保存元数据并返回结果。
     * <p>
     * OPERATION 和 BASEDATA_CONTROLLER 类型的插件存储在实体元数据中， 需要同时保存表单元数据和实体元数据。 其他类型实体元数据传 null。
     *
     * @param formNumber
     *            表单编码
     * @param ctx
     *            插件上下文
     * @param targetType
     *            注册目标类型
     * @param className
     *            插件类名（用于结果明细）
     * @param successMsg
     *            成功消息
     * @return 操作结果
     */
    private static PluginRegistrationResult saveByTargetType(String formNumber, PluginContext ctx,
        PluginRegistrationParam.TargetType targetType, String className, String successMsg) {
        try {
            // Stays null for form targets, so the same three-argument save call is used for every
            // type.
            EntityMetadata entityMetadata = null;
            if (targetType == PluginRegistrationParam.TargetType.OPERATION
                || targetType == PluginRegistrationParam.TargetType.BASEDATA_CONTROLLER) {
                // OPERATION / BASEDATA_CONTROLLER: 同时保存表单和实体元数据
                entityMetadata = ctx.entityMetadata;
            }
            // The success and message keys are read the same way as in the registration save
            // helpers.
            Map<String, Object> saveResult = MetadataUtil.saveAndLog(formNumber, ctx.formMetadata, entityMetadata);
            if (Boolean.TRUE.equals(saveResult.get("success"))) {
                PluginRegistrationResult result = PluginRegistrationResult.success(successMsg);
                // The detail uses the enum name, for example "[OPERATION]" followed by the class
                // name. No registered or skipped count is set for updates and deletes.
                result.addDetail("[" + targetType.name() + "] " + className);
                return result;
            } else {
                String msg = (String)saveResult.get("message");
                return PluginRegistrationResult
                    .fail(String.format(ResManager.loadKDString("元数据保存失败: %1$s。", "MetaPluginRegistrationService_27", "bos-designer-ai", new Object[0]), String.valueOf(msg)));
            }
        } catch (Exception e) {
            logger.error("Failed to save metadata", e);
            return PluginRegistrationResult
                .fail(String.format(ResManager.loadKDString("保存元数据异常: %1$s。", "MetaPluginRegistrationService_29", "bos-designer-ai", new Object[0]), e.getMessage()));
        }
    }

    // ========== 注册相关私有方法 ==========

    /**
     * 校验注册参数。
     *
     * @param param
     *            注册参数
     * @return 如果校验失败返回失败结果，校验通过返回 null
     */
    private static PluginRegistrationResult validateParam(PluginRegistrationParam param) {
        // The checks run in order and the first failure wins, so a request missing both the form
        // number and the class name reports only the form number.
        if (param == null) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("注册参数为空。", "MetaPluginRegistrationService_0", "bos-designer-ai", new Object[0]));
        }
        if (StringUtils.isBlank(param.getFormNumber())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("表单编码不能为空。", "MetaPluginRegistrationService_1", "bos-designer-ai", new Object[0]));
        }
        if (StringUtils.isBlank(param.getClassName())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("插件类名不能为空。", "MetaPluginRegistrationService_2", "bos-designer-ai", new Object[0]));
        }
        if (param.getTargetType() == null) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("注册目标类型不能为空。", "MetaPluginRegistrationService_3", "bos-designer-ai", new Object[0]));
        }
        if (param.getTargetType() == PluginRegistrationParam.TargetType.OPERATION
            && StringUtils.isBlank(param.getOperationKey())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("操作类型插件必须指定operationKey。", "MetaPluginRegistrationService_4", "bos-designer-ai", new Object[0]));
        }
        // Only KINGSCRIPT plugins require an fpk. For other types, an fpk that is given is still
        // copied by buildPlugin.
        if (param.getPluginType() == PluginRegistrationParam.PluginType.KINGSCRIPT
            && StringUtils.isBlank(param.getFpk())) {
            return PluginRegistrationResult.fail(ResManager.loadKDString("脚本插件(KINGSCRIPT)必须指定fpk。", "MetaPluginRegistrationService_37", "bos-designer-ai", new Object[0]));
        }
        return null;
    }

    /**
     * 检查插件是否已存在。
     * <p>
     * 以 className 判定重复；脚本插件还以 fpk 判定重复。
     *
     * @param plugins
     *            当前插件列表
     * @param param
     *            注册参数
     * @return true 表示已存在
     */
    private static boolean isPluginExists(List<Plugin> plugins, PluginRegistrationParam param) {
        // A null list or a null parameter counts as "no duplicate".
        if (plugins == null || param == null) {
            return false;
        }
        for (Plugin p : plugins) {
            // Any entry with the same class name is a duplicate, whatever its plugin type.
            if (StringUtils.equals(p.getClassName(), param.getClassName())) {
                return true;
            }
            // fpk 重复检测：确保同一个脚本插件不会重复注册
            if (param.getPluginType() == PluginRegistrationParam.PluginType.KINGSCRIPT
                && StringUtils.isNotBlank(param.getFpk()) && StringUtils.equals(p.getFpk(), param.getFpk())) {
                // For a KINGSCRIPT request, an entry with the same fpk is also a duplicate even
                // under a different class name. The check requires a non-blank fpk, so an empty
                // value never matches.
                return true;
            }
        }
        return false;
    }

    /**
     * 构建插件元素。
     *
     * @param param
     *            注册参数
     * @param existingPlugins
     *            已有插件列表（用于计算 rowKey）
     * @return 构建好的 Plugin 模型
     */
    private static Plugin buildPlugin(PluginRegistrationParam param, List<Plugin> existingPlugins) {
        Plugin plugin = new Plugin();
        plugin.setClassName(param.getClassName());
        // A null enabled flag yields a disabled plugin; only an explicit TRUE enables it.
        plugin.setEnabled(Boolean.TRUE.equals(param.getEnabled()));
        // When absent, description and bizAppId are stored as empty strings rather than null.
        plugin.setDescription(param.getDescription() != null ? param.getDescription() : "");
        plugin.setBizAppId(param.getBizAppId() != null ? param.getBizAppId() : "");
        // A null plugin type throws here, and registerPlugin's catch turns that into a failure
        // result.
        plugin.setType(param.getPluginType().getCode());

        // fpk is set only when it has text; otherwise the new Plugin keeps its default value.
        if (StringUtils.isNotBlank(param.getFpk())) {
            plugin.setFpk(param.getFpk());
        }

        // rowKey = max(existing.rowKey) + 1
        int maxRowKey = 0;
        // The row key is computed over the target list only, so keys are unique per list, not per
        // form.
        if (existingPlugins != null) {
            for (Plugin p : existingPlugins) {
                maxRowKey = Math.max(maxRowKey, p.getRowKey());
            }
        }
        // Example: existing row keys 1, 2 and 5 give 6, and an empty or null list gives 1. Gaps
        // left by deletes are never reused, and negative keys have no effect because the maximum
        // starts at 0.
        plugin.setRowKey(maxRowKey + 1);

        return plugin;
    }

    /**
     * 清理日志参数中的换行符和制表符，防止日志注入攻击。
     *
     * @param input
     *            原始输入
     * @return 清理后的字符串
     */
    private static String sanitizeLogParam(String input) {
        // A null input is logged as the word null instead of throwing.
        if (input == null) {
            return "null";
        }
        // Each carriage return, line feed or tab becomes an underscore, so an input of A, a line
        // feed, then B is logged on one line as A_B.
        return input.replaceAll("[\\r\\n\\t]", "_");
    }
}
