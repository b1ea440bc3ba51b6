/*
 * Checks, after a successful apply, that entity and form metadata for the session's form id can
 * still be read. It returns ok, or a failure with a reason. The applied ops themselves are not
 * inspected; being able to read the metadata is the only test. An apply result that already failed
 * is reported as a failure without reading anything. Any exception from the reads is logged at
 * SEVERE and turned into a failure message.
 */
package kd.bos.designer.ai.copilot.engine;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * MetaOps 校验引擎
 *
 * 职责：
 * - 执行结果可读性校验
 * - 返回失败原因
 */
public class MetaOpsVerifier {

    private static final Logger LOG = Logger.getLogger(MetaOpsVerifier.class.getName());

    /**
     * 校验执行结果
     */
    public MetaOpsResult.VerifyResult verify(MetaOpsResult.ApplyResult applyResult, SessionContext ctx) {
        if (!applyResult.isSuccess()) {
            return MetaOpsResult.VerifyResult.fail("Apply failed, no verification needed");
        }

        // 通过 MetadataDao 重新读取元数据校验
        try {
            // Both reads run before either null check, so an exception from either one ends in the
            // catch below.
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(
                    ctx.getFormId(), MetaCategory.Entity);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(
                    ctx.getFormId(), MetaCategory.Form);

            if (entityMeta == null) {
                return MetaOpsResult.VerifyResult.fail("Verification failed: EntityMetadata is null");
            }
            if (formMeta == null) {
                return MetaOpsResult.VerifyResult.fail("Verification failed: FormMetadata is null");
            }

            return MetaOpsResult.VerifyResult.ok();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[MetaOpsVerifier] Verify failed", e);
            return MetaOpsResult.VerifyResult.fail("Verification exception: " + e.getMessage());
        }
    }
}
