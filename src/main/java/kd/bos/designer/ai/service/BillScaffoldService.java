/*
 * Creates and saves the skeleton of a new form from a number, name, app id and model type,
 * optionally based on an existing template form, and then reads back its form and entity metadata.
 * createScaffold fills a bizInfo map, resolves the template id and a fallback business unit, asks
 * DesignerData for a blank model and saves it inside a required transaction. If the save throws a
 * serialization-type error, it is still accepted when the form can already be read back. If the
 * save reports failure, the transaction is marked for rollback and the method throws with text
 * built by describeDesignerSaveFailure. ScaffoldResult returns the outcome to the caller.
 */
package kd.bos.designer.ai.service;

import java.io.NotSerializableException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 单据骨架创建服务 — 通过 DesignerData 创建并保存单据骨架，可选基于模板单据。
 */
public class BillScaffoldService {

    private static final Logger LOG = Logger.getLogger(BillScaffoldService.class.getName());
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";


    /**
     * 单据骨架创建结果 — 返回 formId + bizUnitId + 读回的元数据快照。
     */
    public static class ScaffoldResult {
        public final String formId;
        /**
         * Can differ from the bizUnitId passed to createScaffold: it holds the app's first
         * function group when none was given, and is still null or blank if that lookup found
         * nothing or failed.
         */
        public final String bizUnitId;
        /**
         * Both metadata objects are read through MetadataDao after the transaction closes, not
         * taken from the in-memory content map.
         */
        public final FormMetadata formMeta;
        public final EntityMetadata entityMeta;

        public ScaffoldResult(String formId, String bizUnitId, FormMetadata formMeta, EntityMetadata entityMeta) {
            this.formId = formId;
            this.bizUnitId = bizUnitId;
            this.formMeta = formMeta;
            this.entityMeta = entityMeta;
        }
    }

    /**
     * 创建单据骨架并返回元数据快照。
     *
     * <p>使用 DesignerData.save 保存骨架，保存在 required TX 下执行。</p>
     *
     * @param number         单据编码
     * @param name           单据名称
     * @param bizAppId       应用 id
     * @param templateNumber 模板单据编码; blankPage为空白模板
     * @param modelType      模型类型: BaseFormModel / SimpleFormModel / SubFormModel 等
     * @param bizUnitId      可选业务单元 id; 若为空则取应用的第一个功能分组
     * @return ScaffoldResult
     */
    @SuppressWarnings("unchecked")
    public static ScaffoldResult createScaffold(String number, String name, String bizAppId,
                                                 String templateNumber, String modelType,
                                                 String bizUnitId) {
        // The form number is placed under "id"; the id used from here on is read from the content
        // that createBlankModel returns.
        Map<String, Object> bizInfo = new HashMap<String, Object>();
        bizInfo.put("modelType", modelType);
        bizInfo.put("id", number);
        bizInfo.put("name", name);
        bizInfo.put("bizappid", bizAppId);

        boolean isBasedataTemplate = "bos_basetpl".equals(templateNumber)
                || "BaseFormModel".equals(modelType);

        // Null, blank and "blankPage" all mean no template, so no parentId is set. Any other value
        // must match an existing form number, or the method throws before anything is created.
        if (isNotBlank(templateNumber) && !"blankPage".equals(templateNumber)) {
            DynamicObject tplForm = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_formmeta", "id,number", new QFilter[]{new QFilter("number", "=", templateNumber)});
            if (tplForm == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("模板不存在: %1$s。", "BillScaffoldService_0", "bos-designer-ai", new Object[0]), templateNumber));
            }
            // The template is linked by its form id, not by its number.
            bizInfo.put("parentId", tplForm.getString("id"));
        }

        // ★ 未显式指定业务单元时, 取应用的第一个功能分组;
        //    显式给定则不替换
        if (!isNotBlank(bizUnitId)) {
            try {
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                if (appMeta != null && !appMeta.getAppFunctionPackets().isEmpty()) {
                    // Only the app's first function group is used; an app with no groups also
                    // leaves bizUnitId unchanged.
                    bizUnitId = ((AppFunctionPacketElement) appMeta.getAppFunctionPackets().get(0)).getId();
                }
            } catch (Exception ex) {
                LOG.warning("[BillScaffoldService] Failed to read fallback function group: " + ex.getMessage());
            }
        }

        DesignerData designerData = new DesignerData();
        Map<String, Object> content = designerData.createBlankModel(bizInfo);
        // If this is null, a serialization-type save error is rethrown below, because there is no
        // form id to check by reading back.
        String formId = (String) content.get("id");

        Map<String,Object> saveResult;
        // TX.required joins a surrounding transaction or opens a new one; the save, the
        // verification read and any markRollback all run under this handle.
        TXHandle tx = TX.required();
        Throwable primary = null;
        try {
            try {
                saveResult = designerData.save(content, true);
            } catch (Exception saveError) {
                // ★ 保存抛出序列化类异常时, 若元数据已能读回, 则视为写入成功继续流程。
                if (!isSerializationRelated(saveError) || formId == null) {
                    throw saveError;
                }
                LOG.warning("[BillScaffoldService] caught serialization exception during save, verifying persistence. "
                        + "formId=" + formId + ", error=" + saveError.getMessage());
                Object verified = null;
                try {
                    // A non-null Form metadata for formId is taken as proof that the save was
                    // written; a read that throws counts as not written.
                    verified = MetadataDao.readMeta(formId, MetaCategory.Form);
                } catch (Exception readEx) {
                    LOG.warning("[BillScaffoldService] readMeta verification failed: " + readEx.getMessage());
                }
                if (verified == null) {
                    // 真没写入, 按原失败抛出
                    throw saveError;
                }
                LOG.info("[BillScaffoldService] metadata verified persisted despite serialization error, formId=" + formId);
                // A result map holding only success=true lets the check below treat this path like
                // a normal successful save.
                saveResult = new HashMap<String, Object>();
                saveResult.put("success", Boolean.TRUE);
            }
            if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                // Rollback is marked before the message is built and the exception thrown, so
                // closing the handle in finally undoes the save.
                tx.markRollback();
                String detail = describeDesignerSaveFailure(saveResult);
                LOG.log(Level.SEVERE, "[BillScaffoldService] DesignerData.save failed, full result: " + saveResult);
                throw new RuntimeException(String.format(ResManager.loadKDString("骨架保存失败: %1$s。", "BillScaffoldService_1", "bos-designer-ai", new Object[0]), detail));
            }
        } catch (Throwable t) {
            // Keeping the thrown error lets finally attach any failure from tx.close as a
            // suppressed exception, so the close failure does not replace the original error.
            primary = t;
            tx.markRollback();
            throw t;
        } finally {
            if (tx != null) {
                if (primary != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeErr) {
                        primary.addSuppressed(closeErr);
                    }
                } else {
                    // On the success path a close failure is thrown directly, since there is no
                    // earlier error to keep.
                    tx.close();
                }
            }
        }

        // Read after the transaction has closed; if either category is missing, the call throws
        // even though the save reported success.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        if (formMeta == null || entityMeta == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("骨架写库后读回元数据失败, formId=%1$s (formMeta=%2$s, entityMeta=%3$s)。", "BillScaffoldService_2", "bos-designer-ai", new Object[0]),
                    formId, formMeta, entityMeta));
        }

        return new ScaffoldResult(formId, bizUnitId, formMeta, entityMeta);
    }

    private static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * 判断异常链中是否含序列化类问题 (NotSerializableException / 消息含 Serializable 或 ErrorInfo)。
     */
    private static boolean isSerializationRelated(Throwable t) {
        // Walks the cause chain. For example, a RuntimeException that wraps a
        // NotSerializableException gives true, and so does a message containing "Serializable" or
        // "ErrorInfo" at any level.
        Throwable current = t;
        while (current != null) {
            if (current instanceof java.io.NotSerializableException) {
                return true;
            }
            String msg = current.getMessage();
            if (msg != null && (msg.contains("Serializable") || msg.contains("ErrorInfo"))) {
                return true;
            }
            // Stops when an exception names itself as its own cause, so the walk cannot loop
            // forever on that case.
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
        }
        return false;
    }


    /**
     * 将 DesignerData.save 返回的失败结果（message 或 errors）转为说明文本。
     */
    private static String describeDesignerSaveFailure(Map<String, Object> saveResult) {
        // Order of preference: a non-blank message that is not the text "null", then the joined
        // errors list, then a fallback text that lists the map's keys.
        if (saveResult == null || saveResult.isEmpty()) {
            return ResManager.loadKDString("save 返回空结果。", "BillScaffoldService_3", "bos-designer-ai", new Object[0]);
        }
        Object msg = saveResult.get("message");
        if (msg != null) {
            String s = String.valueOf(msg).trim();
            if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) {
                return s;
            }
        }
        Object errs = saveResult.get("errors");
        if (errs instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object e : (List<?>) errs) {
                if (e == null) {
                    continue;
                }
                try {
                    // ErrorInfo entries add their error text and are skipped when it is null or
                    // empty; other entries add their toString; every added part is followed by ";
                    // ".
                    if (e instanceof ErrorInfo) {
                        String part = ((ErrorInfo) e).getError();
                        if (part != null && !part.isEmpty()) {
                            sb.append(part).append("; ");
                        }
                    } else {
                        sb.append(e.toString()).append("; ");
                    }
                } catch (Exception ex) {
                    // If reading one entry throws, its stack trace goes into the text instead, so
                    // one bad entry does not stop the whole description.
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    sb.append(sw.toString()).append("; ");
                }
            }
            if (sb.length() > 0) {
                // trim drops the trailing space of the last separator; for example, errors
                // ["A","B"] give "A; B;".
                return sb.toString().trim();
            }
        }
        // Reached when message is empty and errors is missing, not a List, or produces no text.
        return String.format(ResManager.loadKDString("无 message 且无 errors 详情，请查看上级 SEVERE 日志中的完整 saveResult，键集=%1$s。", "BillScaffoldService_4", "bos-designer-ai", new Object[0]), saveResult.keySet());
    }
}
