/*
 * Deletes a designer form after a fixed chain of checks, and returns a FormDeleteResult that
 * carries an error code and a localized message for the first check that fails. deleteForm
 * validates the input, resolves the app ID and loads the form. It then checks app ownership,
 * developer permission, locks, environment state, page permission, the preset flag and existing
 * references before it deletes anything. The reference checks go through
 * checkDeleteResourceForApi, which calls four private probes in turn; each probe logs and reports
 * no reference if its lookup throws. A metadata log entry is written just before
 * DevportalUtil.deletePage performs the removal.
 */
package kd.bos.designer.form;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * 表单删除Service。
 *
 * 精简版校验：
 * - 表单ID/应用ID校验
 * - 权限校验、锁定检查
 * - 预置表单不允许删除
 */
public class FormDeleteService {

    private static final Log LOG = LogFactory.getLog(FormDeleteService.class);

    /**
     * 删除表单。
     *
     * @param param 删除参数
     * @return 删除结果
     */
    public FormDeleteResult deleteForm(FormDeleteParam param) {
        // 1. 精简参数校验：表单ID、应用ID/编码
        if (StringUtils.isBlank(param.getFormId())) {
            // Each check returns early with a fail result, so nothing is logged or deleted until
            // every check has passed. The codes used are PARAM_INVALID, APP_NOT_FOUND,
            // FORM_NOT_FOUND, NO_PERMISSION, FORM_NOT_DELETABLE, FORM_IN_USE and DELETE_FORM_FAIL.
            return FormDeleteResult.fail("PARAM_INVALID",
                    ResManager.loadKDString("表单ID不能为空", "FormDeleteService_0", "bos-designer-ai"));
        }
        if (StringUtils.isBlank(param.getBizAppId())
                && StringUtils.isBlank(param.getBizAppNumber())) {
            return FormDeleteResult.fail("PARAM_INVALID",
                    ResManager.loadKDString("应用ID和应用编码不能同时为空", "FormDeleteService_1", "bos-designer-ai"));
        }

        // 2. 解析应用信息
        String bizAppId = resolveBizAppId(param.getBizAppId(), param.getBizAppNumber());
        // When an app number is given and the lookup yields a blank ID, the request ends here as
        // APP_NOT_FOUND and does not reach the permission checks.
        if (StringUtils.isBlank(bizAppId)) {
            return FormDeleteResult.fail("APP_NOT_FOUND",
                    ResManager.loadKDString("应用不存在", "FormDeleteService_2", "bos-designer-ai"));
        }

        // 3. 加载表单元数据
        DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(param.getFormId(), "bos_formmeta",
                "id,number,name,modeltype,masterid,type,basedatafield.id");
        // The form is read through the cache; an unknown form ID yields null and stops here.
        if (form == null) {
            return FormDeleteResult.fail("FORM_NOT_FOUND",
                    ResManager.loadKDString("表单不存在", "FormDeleteService_3", "bos-designer-ai"));
        }

        form.getString("name");

        // A form linked to a different app than the resolved one is rejected, which keeps the
        // permission checks below tied to the app that owns the form. A form with no link row, or
        // with a blank bizapp on it, passes this check.
        DynamicObject formUnitRel = BusinessDataServiceHelper.loadSingle(
                "bos_devportal_unitrelform", "bizapp,bizunit",
                new QFilter[]{new QFilter("form", "=", form.getString("id"))});
        if (formUnitRel != null) {
            String formBizAppId = formUnitRel.getString("bizapp");
            if (StringUtils.isNotBlank(formBizAppId) && !formBizAppId.equals(bizAppId)) {
                return FormDeleteResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前开发商没有该资源权限。", "FormDeleteService_8", "bos-designer-ai"));
            }
        }

        // 4. 校验开发商对当前应用是否有操作权限
        if (!DevVerifyServiceHelper.verifyPermission("deletepage", bizAppId)) {
            return FormDeleteResult.fail("NO_PERMISSION",
                    ResManager.loadKDString("抱歉，您没有开发平台上该应用的权限，请联系管理员。", "FormDeleteService_4", "bos-designer-ai"));
        }

        // 5. 校验页面是否被开发商锁定
        final String PERM_DELETE = "deletepage";
        // The lock is checked by form number, not ID. The map's result entry is cast to Boolean,
        // and when it is true the username entry names the lock holder in the message.
        String formNumber = form.getString("number");
        Map<String, Object> lockInfo = DevVerifyServiceHelper.verifyLock(PERM_DELETE, formNumber);
        Object lockResult = lockInfo.get("result");
        if (lockResult != null && ((Boolean) lockResult).booleanValue()) {
            String lockUser = (String) lockInfo.get("username");
            return FormDeleteResult.fail("DELETE_FORM_FAIL",
                    String.format(
                            ResManager.loadKDString("该页面已被【%1$s】锁定。", "FormDeleteService_5", "bos-designer-ai"),
                            lockUser));
        }

        // 6. 校验环境状态（打印模板跳过环境校验）
        String modelType = form.getString("modeltype");
        // Print templates skip the general environment check and are refused only while a
        // deployment is in progress. All other model types go through MetadataUtil.checkEnv, whose
        // non-null return is the error text.
        boolean isPrintModel = "PrintModel".equals(modelType);

        if (isPrintModel) {
            if (EnvTypeHelper.isDeploying()) {
                return FormDeleteResult.fail("DELETE_FORM_FAIL",
                        ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MetadataUtil_3", "bos-designer-ai"));
            }
        } else {
            String envError = MetadataUtil.checkEnv();
            if (envError != null) {
                return FormDeleteResult.fail("DELETE_FORM_FAIL", envError);
            }
        }

        // 7. 校验当前开发商对当前应用是否有权限
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            return FormDeleteResult.fail("NO_PERMISSION",
                    ResManager.loadKDString("当前开发商没有该资源权限。", "FormDeleteService_8", "bos-designer-ai"));
        }

        // 8. 校验当前用户是否有业务页面列表的操作权限
        new AppUtils();
        // This checks a fixed permission item on the business page list, so it does not depend on
        // which form is being deleted.
        if (!AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac")) {
            return FormDeleteResult.fail("NO_PERMISSION",
                    ResManager.loadKDString("没有权限，请添加权限后再试。", "FormDeleteService_9", "bos-designer-ai"));
        }

        // 9. 校验预置表单
        String devtype = form.getString("type");
        // A type value of "1" blocks deletion; any other value, including null, continues.
        if ("1".equals(devtype)) {
            return FormDeleteResult.fail("FORM_NOT_DELETABLE",
                    ResManager.loadKDString("预置表单不允许删除。", "FormDeleteService_10", "bos-designer-ai"));
        }

        // 10. 校验表单被使用（继承/扩展、菜单、主页、实体默认布局）
        ResourceCheckResult checkResult = checkDeleteResourceForApi(param.getFormId(), bizAppId);
        // The reference checks run after the permission checks. checkResult.message holds the
        // localized reason whenever canDelete is false.
        if (!checkResult.canDelete) {
            return FormDeleteResult.fail("FORM_IN_USE", checkResult.message);
        }

        // 11. 解析功能分组ID
        String bizUnitId = param.getBizUnitId();
        // A blank group ID is filled from the form's unit relation row. When no row exists,
        // bizUnitId stays blank and is passed to deletePage as is.
        if (StringUtils.isBlank(bizUnitId)) {
            // 若未传功能分组ID，反向推导
            DynamicObject unitRelForm = BusinessDataServiceHelper.loadSingle(
                    "bos_devportal_unitrelform", "bizunit",
                    new QFilter[]{new QFilter("form", "=", form.getString("id"))});
            if (unitRelForm != null) {
                bizUnitId = unitRelForm.getString("bizunit");
            }
        }

        // 12. 检查是否在快捷入口中
        String userId = RequestContext.get().getUserId();
        // The request user ID must parse as a long. This runs outside the try block, so a parse
        // failure propagates to the caller instead of producing a fail result. A shortcut row for
        // this user and form sets isCollection, which deletePage receives.
        DynamicObject shortcut = BusinessDataServiceHelper.loadSingle(
                "bos_devportal_shortcut", "id",
                new QFilter[]{
                        new QFilter("user", "=", Long.parseLong(userId)),
                        new QFilter("bizpage", "=", param.getFormId())
                });
        boolean isCollection = shortcut != null;

        // 13. 获取应用元数据
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        // If the app metadata is missing, a null dev type is passed to deletePage.
        String bizAppType = appMeta != null ? appMeta.getDevType() : null;

        // 14. 写日志（删除前）
        writeLog(param.getFormId(), formNumber, MetaLogType.PageDelete);

        // 15. 调用删除
        try {
            // The log entry is written before this call, so it exists even when deletion fails.
            // writeLog catches its own exceptions, so logging cannot stop the delete.
            Map<String, Object> deleteResult = DevportalUtil.deletePage(
                    param.getFormId(), bizUnitId, isCollection, bizAppId, bizAppType, "page", "bos_formmeta");

            // A failure is reported only when the result has a non-blank message and success is
            // Boolean false. For example, {success=false, message="x"} returns DELETE_FORM_FAIL
            // with "x", while a message with no success entry falls through to success.
            if (deleteResult != null && StringUtils.isNotBlank((String) deleteResult.get("message"))) {
                Object success = deleteResult.get("success");
                if (success instanceof Boolean && !((Boolean) success).booleanValue()) {
                    return FormDeleteResult.fail("DELETE_FORM_FAIL", (String) deleteResult.get("message"));
                }
            }
            // A non-blank rebuildruntimemeta entry still counts as a successful delete; the
            // success message embeds that text as the reported problem.
            if (deleteResult != null && deleteResult.get("rebuildruntimemeta") != null
                    && StringUtils.isNotBlank((String) deleteResult.get("rebuildruntimemeta"))) {
                return FormDeleteResult.success(
                        param.getFormId(), formNumber,
                        String.format(ResManager.loadKDString("删除成功,存在问题：%1$s", "FormDeleteService_11", "bos-designer-ai"),
                                deleteResult.get("rebuildruntimemeta")));
            }
        } catch (Exception e) {
            // Any exception from deletePage or from the casts above becomes DELETE_FORM_FAIL with
            // the exception message, which may be null.
            LOG.error("Failed to delete form: " + param.getFormId(), e);
            return FormDeleteResult.fail("DELETE_FORM_FAIL", e.getMessage());
        }

        // Reached when deletePage returns null, or returns a result with neither a failure nor a
        // rebuild note.
        return FormDeleteResult.success(param.getFormId(), formNumber);
    }

    // ===== Private helper methods =====

    /**
     * 解析应用ID。
     */
    private String resolveBizAppId(String bizAppId, String bizAppNumber) {
        // The ID wins when both values are present; the number is looked up only when the ID is
        // blank.
        if (StringUtils.isNotBlank(bizAppId)) {
            return bizAppId;
        }
        if (StringUtils.isNotBlank(bizAppNumber)) {
            return AppReader.getAppIdByNumber(bizAppNumber);
        }
        // deleteForm has already rejected the case where both values are blank, so this return is
        // not reached from there.
        return null;
    }

    /**
     * 写入元数据日志。
     */
    private void writeLog(String formId, String formNumber, MetaLogType logType) {
        try {
            // A new global ID is generated for each log entry. A failure in ID generation, service
            // lookup or writing is only logged as a warning.
            long logId = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, logType.getValue(), logId, MetaType.Form.getValue());
        } catch (Exception e) {
            LOG.warn("Failed to write metadata log for formId: " + formId, e);
        }
    }

    /**
     * API删除校验。
     */
    private ResourceCheckResult checkDeleteResourceForApi(String formId, String bizAppId) {
        // This helper repeats the form ID check because it loads the form itself instead of using
        // the caller's copy.
        if (StringUtils.isBlank(formId)) {
            return ResourceCheckResult.fail(
                    ResManager.loadKDString("表单ID不能为空", "FormDeleteService_12", "bos-designer-ai"));
        }

        // This load does not use the cache that deleteForm uses. A missing form or a blank number
        // counts as no reference and allows deletion.
        DynamicObject thisForm = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta",
                "number,name,basedatafield.id");
        if (thisForm == null || StringUtils.isBlank(thisForm.getString("number"))) {
            return ResourceCheckResult.ok();
        }
        String number = thisForm.getString("number");
        String formName = thisForm.getString("name");

        // 1. 检查继承/扩展使用
        boolean hasFormRefs = checkInheritExtensionRefs(formId);
        if (hasFormRefs) {
            return ResourceCheckResult.fail(
                    String.format(ResManager.loadKDString("\"%1$s\"页面已被使用，不能被删除。", "FormDeleteService_13", "bos-designer-ai"), formName));
        }

        // 2. 检查菜单使用
        boolean hasMenuRefs = checkAppMenuRefs(formId);
        if (hasMenuRefs) {
            return ResourceCheckResult.fail(
                    String.format(ResManager.loadKDString("\"%1$s\"页面已被使用，不能被删除。", "FormDeleteService_13", "bos-designer-ai"), formName));
        }

        // 3. 检查主页使用
        boolean hasHomepageRefs = checkAppHomepageRefs(formId);
        if (hasHomepageRefs) {
            return ResourceCheckResult.fail(
                    String.format(ResManager.loadKDString("\"%1$s\"页面已被使用，不能被删除。", "FormDeleteService_13", "bos-designer-ai"), formName));
        }

        // 4. 检查实体默认布局使用
        String entityId = thisForm.getString("basedatafield.id");
        // basedatafield.id is the entity the form is built on; a blank value makes the default
        // layout check return false.
        boolean hasDefaultLayoutRefs = checkEntityDefaultLayoutRefs(entityId, number);
        if (hasDefaultLayoutRefs) {
            return ResourceCheckResult.fail(
                    String.format(ResManager.loadKDString("\"%1$s\"页面已被使用，不能被删除。", "FormDeleteService_13", "bos-designer-ai"), formName));
        }

        return ResourceCheckResult.ok();
    }

    /**
     * 检查继承/扩展引用。
     */
    private boolean checkInheritExtensionRefs(String formId) {
        try {
            MetadataWriter writer = new MetadataWriter();
            // The existence test runs first, and candidate forms are loaded only when it reports
            // references.
            if (!writer.isExistFormRefs(formId)) {
                return false;
            }
            QFilter q1 = new QFilter("basedatafield", "=", formId);
            QFilter q2 = new QFilter("id", "!=", formId);
            QFilter q3 = new QFilter("modeltype", "!=", "PrintModel");
            QFilter q4 = new QFilter("inheritpath", "like", "%" + formId + "%");
            // The filter is grouped as ((q1 and q2) and q3) or q4, so a form whose inherit path
            // contains this ID matches on that test alone.
            QFilter filter = q1.and(q2).and(q3).or(q4);

            DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta",
                    "id,name,number,modeltype,masterid,basedatafield", new QFilter[]{filter});
            // A matching form counts as a reference only when it has a unit relation row; forms
            // without one are skipped.
            for (DynamicObject dynamicObject : forms) {
                DynamicObject unitRelForm = BusinessDataServiceHelper.loadSingle(
                        "bos_devportal_unitrelform", "bizapp,bizunit",
                        new QFilter[]{new QFilter("form", "=", dynamicObject.get("id"))});
                if (unitRelForm != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any error makes the method return false, which lets the delete continue.
            LOG.warn("Failed to check inherit/extension refs for formId: " + formId, e);
        }
        return false;
    }

    /**
     * 检查菜单引用。
     */
    private boolean checkAppMenuRefs(String formId) {
        try {
            // Menu rows are matched on the form number in FFORMID, so the ID is first mapped to
            // its number. A blank number means no menu reference.
            String number = MetadataDao.getNumberById(formId);
            if (StringUtils.isBlank(number)) {
                return false;
            }

            String menuSql = "SELECT DISTINCT(FAPPID) FROM T_META_MENURUNTIME WHERE FFORMID = ?";
            SqlParameter[] params = new SqlParameter[1];
            params[0] = new SqlParameter(":FFORMID", java.sql.Types.VARCHAR, number);

            // The mapper collects non-blank FAPPID values. A SQLException is wrapped in a
            // RuntimeException, which the outer catch turns into false.
            List<String> appIds = DB.<List<String>>query(DBRoute.meta, menuSql, params, rs -> {
                List<String> ids = new ArrayList<>();
                try {
                    while (rs.next()) {
                        String appId = rs.getString("FAPPID");
                        if (StringUtils.isNotBlank(appId)) {
                            ids.add(appId);
                        }
                    }
                    return ids;
                } catch (SQLException e) {
                    throw new RuntimeException(String.format("Error:%s", e.getMessage()), e);
                }
            });

            if (appIds == null || appIds.isEmpty()) {
                return false;
            }

            // The collected values are matched against app numbers, so a menu counts only when its
            // app exists in bos_devportal_bizapp.
            QFilter[] qfilter = {new QFilter("number", "in", appIds.toArray(new String[0]))};
            DynamicObject[] bizApps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", qfilter);
            return bizApps != null && bizApps.length > 0;
        } catch (Exception e) {
            LOG.warn("Failed to check app menu refs for formId: " + formId, e);
            return false;
        }
    }

    /**
     * 检查主页引用。
     */
    private boolean checkAppHomepageRefs(String formId) {
        try {
            // Any app whose main form is this form blocks deletion.
            QFilter[] filters = {new QFilter("mainformid", "=", formId)};
            DynamicObject[] bizApps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,number", filters);
            return bizApps != null && bizApps.length > 0;
        } catch (Exception e) {
            LOG.warn("Failed to check app homepage refs for formId: " + formId, e);
            return false;
        }
    }

    /**
     * 检查实体默认布局引用。
     */
    private boolean checkEntityDefaultLayoutRefs(String entityId, String formNumber) {
        // Both the entity ID and the form number are needed to match a layout; if either is blank,
        // there is no reference.
        if (StringUtils.isBlank(entityId) || StringUtils.isBlank(formNumber)) {
            return false;
        }
        try {
            EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
            if (metadata == null) {
                return false;
            }
            MainEntity rootEntity = metadata.getRootEntity();
            // Only bill entities are read for a default page setting; other root entity kinds
            // never block deletion here.
            if (!(rootEntity instanceof BillEntity)) {
                return false;
            }
            String defaultPageSetting = ((BillEntity) rootEntity).getDefaultPageSetting();
            if (!StringUtils.isNotBlank(defaultPageSetting)) {
                return false;
            }
            // The setting is parsed as a JSON object and only its values are compared. For
            // example, {"a":"f1"} with form number f1 matches, but a key of f1 alone does not.
            Map<String, String> map = SerializationUtils.fromJsonString(defaultPageSetting, Map.class);
            return map != null && map.containsValue(formNumber);
        } catch (Exception e) {
            LOG.warn("Failed to check entity default layout for entityId: " + entityId, e);
            return false;
        }
    }

    /**
     * 删除资源校验结果。
     */
    private static class ResourceCheckResult {
        /**
         * This is true only when the result was built through ok(); fail() sets it to false and
         * supplies a message, which stays null for ok() results.
         */
        private boolean canDelete;
        private String message;

        static ResourceCheckResult ok() {
            ResourceCheckResult r = new ResourceCheckResult();
            r.canDelete = true;
            return r;
        }

        static ResourceCheckResult fail(String message) {
            ResourceCheckResult r = new ResourceCheckResult();
            r.canDelete = false;
            r.message = message;
            return r;
        }
    }
}
