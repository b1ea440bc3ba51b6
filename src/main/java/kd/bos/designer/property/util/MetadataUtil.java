/*
 * Shared helpers of the metadata services: the environment gate every write passes first, form
 * lookup by number, reading a form's layout and entity metadata, the readable and editable checks,
 * and saving a form together with its metadata log entry. Checks return a ready message when they
 * refuse and null when the caller may go on; saves answer a map with success and message.
 */
package kd.bos.designer.property.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;

public final class MetadataUtil {

    private static final Log logger = LogFactory.getLog(MetadataUtil.class);

    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private MetadataUtil() {
    }

    /**
     * Null when metadata may be written here; otherwise the reason it may not: the platform is
     * being upgraded, or this is a production environment.
     */
    public static String checkEnv() {
        if (EnvTypeHelper.isDeploying()) {
            return ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MetadataUtil_3", BOS_DESIGNER_AI);
        }
        if (EnvTypeHelper.isProductEnv()) {
            return ResManager.loadKDString("生产环境不允许修改元数据。", "MetadataUtil_4", BOS_DESIGNER_AI);
        }
        return null;
    }

    /**
     * The form's id, or null when no form has this number.
     */
    public static String getFormIdByNumber(String formNumber) {
        return StringUtils.isBlank(formNumber) ? null : MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
    }

    /**
     * A fresh copy of the form's layout metadata, or null.
     */
    public static FormMetadata readFormMetadata(String formId) {
        return StringUtils.isBlank(formId) ? null : (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
    }

    /**
     * A fresh copy of the entity metadata, or null.
     */
    public static EntityMetadata readEntityMetadata(String entityId) {
        return StringUtils.isBlank(entityId) ? null : (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
    }

    /**
     * The current developer's ISV id; blank when this data centre has registered none.
     */
    public static String getCurrentIsv() {
        return ISVService.getISVInfo().getId();
    }

    /**
     * Null when the form can be read: it was found.
     */
    public static String checkReadable(String formId, String formNumber, FormMetadata formMetadata) {
        if (StringUtils.isBlank(formId) || formMetadata == null) {
            return String.format(ResManager.loadKDString("表单不存在: %1$s。", "MetadataUtil_1", BOS_DESIGNER_AI), formNumber);
        }
        return null;
    }

    /**
     * Null when the form can be changed here: it is readable, the environment allows writes, and
     * the form belongs to the current developer. Another developer's form is changed through an
     * extension instead.
     */
    public static String checkEditable(String formId, String formNumber, FormMetadata formMetadata) {
        String readError = checkReadable(formId, formNumber, formMetadata);
        if (readError != null) {
            return readError;
        }
        String envError = checkEnv();
        if (envError != null) {
            return envError;
        }
        String currentIsv = getCurrentIsv();
        if (StringUtils.isBlank(currentIsv)) {
            return ResManager.loadKDString("当前数据中心未注册开发商。", "MetadataUtil_20", BOS_DESIGNER_AI);
        }
        if (!currentIsv.equals(formMetadata.getIsv())) {
            return String.format(ResManager.loadKDString("表单 %1$s 不属于当前开发商，不能直接修改，请扩展后修改。", "MetadataUtil_5",
                    BOS_DESIGNER_AI), formNumber);
        }
        return null;
    }

    /**
     * A writer for metadata of the given model type.
     */
    public static MetadataWriter createMetadataWriter(String modelType) {
        return new MetadataWriter();
    }

    /**
     * Saves the form's layout metadata alone.
     */
    public static Map<String, Object> saveAndLog(String formNumber, FormMetadata formMetadata) {
        return saveAndLog(formNumber, formMetadata, null);
    }

    /**
     * Saves the form's layout and entity metadata in one write and, when it succeeds, writes a
     * metadata log entry; a failing log is only logged. The answer holds success and, on failure,
     * message.
     */
    public static Map<String, Object> saveAndLog(String formNumber, FormMetadata formMetadata, EntityMetadata entityMetadata) {
        Map<String, Object> result;
        try {
            result = createMetadataWriter(formMetadata.getModelType())
                    .save(new AbstractMetadata[]{formMetadata, entityMetadata});
        } catch (Exception e) {
            logger.error("save metadata failed: " + formNumber, e);
            result = new HashMap<>();
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
            return result;
        }
        if (Boolean.TRUE.equals(result.get("success"))) {
            try {
                MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
                logService.addMetaLog(formMetadata.getId(), formNumber, MetaLogType.FormSave.getValue(), DB.genGlobalLongId(),
                        MetaType.Form.getValue());
            } catch (Exception e) {
                logger.warn("Failed to write metadata log for form: " + formNumber, e);
            }
        }
        return result;
    }
}
