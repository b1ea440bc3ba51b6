/*
 * Looks up the KingScript records that the current ISV owns and that could be bound to a given
 * form and target type. queryAvailableScripts resolves the form number to an id and its metadata,
 * then finds the form's app and widens it to the app's inherit path with collectAppIds. It picks
 * one script type with resolveScriptType, loads the matching ide_pluginscript rows and copies each
 * row into an AvailableScriptInfo. The class keeps no state besides its logger and entity name,
 * and every failure or missing input ends in an empty list rather than an exception.
 */
package kd.bos.designer.property.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.kingscript.KingScriptPluginType;
import kd.bos.entity.ISVInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 可用KingScript脚本查询服务
 * 从同应用（含继承的父应用）下IDE动态脚本记录（ide_pluginscript）中获取当前ISV的脚本
 */
public class AvailableScriptQueryService {

    private static final Log logger = LogFactory.getLog(AvailableScriptQueryService.class);

    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

    /**
     * 根据表单编码和目标类型，查询同应用下当前ISV可用的KingScript脚本列表
     *
     * @param formNumber 表单编码
     * @param targetType 注册目标类型
     * @return 可用脚本信息列表
     */
    public List<AvailableScriptInfo> queryAvailableScripts(String formNumber,
                                                            PluginRegistrationParam.TargetType targetType) {
        // A blank form number or a null target type gives an empty list before any metadata is
        // read.
        if (StringUtils.isBlank(formNumber) || targetType == null) {
            return Collections.emptyList();
        }

        try {
            //1. 获取表单元数据
            String formId = MetadataUtil.getFormIdByNumber(formNumber);
            if (StringUtils.isBlank(formId)) {
                // Carriage returns, newlines and tabs in the caller-supplied number are replaced
                // with underscores, so the warning stays on one log line.
                logger.warn("Form not found: {}", formNumber.replaceAll("[\\r\\n\\t]", "_"));
                return Collections.emptyList();
            }

            FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
            if (formMetadata == null) {
                return Collections.emptyList();
            }

            //2. 获取bizAppId并收集应用ID列表
            String bizAppId = null;
            DynamicObject appObject = BizAppServiceHelp.getBizAppByFormID(formId);
            if (appObject != null) {
                bizAppId = appObject.getString("id");
            }
            if (StringUtils.isBlank(bizAppId)) {
                logger.warn("Cannot determine bizAppId for form: {}", formNumber.replaceAll("[\\r\\n\\t]", "_"));
                return Collections.emptyList();
            }

            // The list always ends with bizAppId, so the app filter is never empty once this point
            // is reached.
            List<String> appIds = collectAppIds(bizAppId);

            //3. 根据modelType和目标类型确定脚本类型过滤条件
            String modelType = formMetadata.getModelType();
            String scriptType = resolveScriptType(modelType, targetType);

            //4. 获取当前ISV
            ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
            if (isvInfo == null || StringUtils.isBlank(isvInfo.getId())) {
                logger.warn("Failed to get current ISV");
                return Collections.emptyList();
            }
            String currentISV = isvInfo.getId();

            //5. 构建QFilter查询
            QFilter engineFilter = new QFilter("enginetype", "=", "1");
            // Rows are kept only when enginetype is 1, the script type matches the resolved one
            // and isv equals the current ISV. The app filter is built separately, and both filters
            // are passed together to the load.
            engineFilter.and(new QFilter("cbox_script_type", "=", scriptType));
            engineFilter.and(new QFilter("isv", "=", currentISV));
            QFilter appFilter = new QFilter("bizappid", "in", appIds);

            //6. 使用BusinessDataServiceHelper.load查询
            DynamicObject[] scriptInfos = BusinessDataServiceHelper.load(
                IDE_PLUGINSCRIPT,
                "id,txt_scriptname,txt_scriptnumber,description,cbox_script_type,classname,bizappid",
                new QFilter[]{appFilter, engineFilter},
                "classname"
            );

            //7. 转换结果
            if (scriptInfos == null || scriptInfos.length == 0) {
                return Collections.emptyList();
            }

            // Rows with a blank classname are skipped, so the result can be shorter than the
            // loaded array; fpk takes the record's id.
            List<AvailableScriptInfo> result = new ArrayList<>(scriptInfos.length);
            for (DynamicObject scriptInfo : scriptInfos) {
                String className = scriptInfo.getString("classname");
                if (StringUtils.isBlank(className)) {
                    continue;
                }

                AvailableScriptInfo info = new AvailableScriptInfo();
                info.setFpk(scriptInfo.getString("id"));
                info.setClassName(className);
                info.setScriptName(scriptInfo.getString("txt_scriptname"));
                info.setScriptNumber(scriptInfo.getString("txt_scriptnumber"));
                info.setScriptType(scriptInfo.getString("cbox_script_type"));
                info.setDescription(scriptInfo.getString("description"));
                info.setBizAppId(scriptInfo.getString("bizappid"));
                result.add(info);
            }

            return result;

        } catch (Exception e) {
            // Any exception from the metadata, app, ISV or data calls is logged with the sanitized
            // form number and turned into an empty list. Callers therefore cannot tell a failure
            // apart from a form that has no scripts.
            logger.error("Failed to query available scripts, formNumber={}",
                    formNumber.replaceAll("[\\r\\n\\t]", "_"), e);
            return Collections.emptyList();
        }
    }

    /**
     * 收集应用ID列表，包含bizAppId本身及其继承路径中的应用
     */
    private List<String> collectAppIds(String bizAppId) {
        // Puts the inherit path entries first, in their stored order, and appends bizAppId last.
        // An inherit path "p1,,p2" gives [p1, p2, bizAppId], with the blank piece dropped. A
        // single id "p1" gives [p1, bizAppId]. Missing app metadata or a blank path gives just
        // [bizAppId]. An id that also appears in the path is added twice.
        List<String> appIds = new ArrayList<>();

        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMeta != null) {
            String inheritPath = appMeta.getInheritPath();
            if (StringUtils.isNotBlank(inheritPath)) {
                if (inheritPath.contains(",")) {
                    for (String inherit : inheritPath.split(",")) {
                        if (StringUtils.isNotBlank(inherit)) {
                            appIds.add(inherit);
                        }
                    }
                } else {
                    appIds.add(inheritPath);
                }
            }
        }

        appIds.add(bizAppId);
        return appIds;
    }

    /**
     * 根据目标类型和模型类型确定KingScript脚本类型
     */
    private String resolveScriptType(String modelType, PluginRegistrationParam.TargetType targetType) {
        // The target type is checked before the model type. Operation, base data controller and
        // both list targets therefore map to their own script type whatever the form's model is.
        // Any other target falls through: a DynamicFormModel or MobileFormModel form gets the form
        // plugin type, and every other model, including null, gets the bill plugin type.
        if (targetType == PluginRegistrationParam.TargetType.OPERATION) {
            return KingScriptPluginType.OPERATE_PLUGIN.getValue();
        }
        if (targetType == PluginRegistrationParam.TargetType.BASEDATA_CONTROLLER) {
            return KingScriptPluginType.BASE_DATA_CONTROLLER.getValue();
        }
        if (targetType == PluginRegistrationParam.TargetType.LIST_FORM
                || targetType == PluginRegistrationParam.TargetType.MOBILE_LIST_FORM) {
            return KingScriptPluginType.LIST_PLUGIN.getValue();
        }
        if ("DynamicFormModel".equals(modelType) || "MobileFormModel".equals(modelType)) {
            return KingScriptPluginType.FORM_PLUGIN.getValue();
        }
        return KingScriptPluginType.BILL_PLUGIN.getValue();
    }
}
