/*
 * Runs the metadata change pipeline. Preview calls go straight to the preview component, which
 * validates and groups the ops. Apply calls run the applier first, then run the verifier only if
 * the apply result reports success. A failed verification never changes or replaces the returned
 * apply result; it only writes a warning to the log.
 */
package kd.bos.designer.ai.copilot.engine;

import java.util.List;
import java.util.logging.Logger;

import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.SessionContext;

/**
 * 统一MetaOps引擎
 */
public class MetaOpsEngine {

    private static final Logger LOG = Logger.getLogger(MetaOpsEngine.class.getName());

    private final MetaOpsFinder finder;
    private final MetaOpsPreview preview;
    private final MetaOpsApplier applier;
    private final MetaOpsVerifier verifier;

    public MetaOpsEngine(MetaOpsFinder finder, MetaOpsPreview preview,
                          MetaOpsApplier applier, MetaOpsVerifier verifier) {
        this.finder = finder;
        this.preview = preview;
        this.applier = applier;
        this.verifier = verifier;
    }

    /**
     * 预览变更
     */
    public MetaOpsResult.PreviewResult preview(List<MetaOp> ops, SessionContext ctx) {
        return preview.preview(ops, ctx);
    }

    /**
     * 执行变更
     * 执行成功后进行校验，校验不通过只记录警告
     */
    public MetaOpsResult.ApplyResult apply(List<MetaOp> ops, SessionContext ctx) {
        MetaOpsResult.ApplyResult result = applier.apply(ops, ctx);

        if (result.isSuccess()) {
            MetaOpsResult.VerifyResult vr = verifier.verify(result, ctx);
            // Verification is advisory here, so callers see success even when the re-read metadata
            // check fails.
            if (!vr.isVerified()) {
                LOG.warning("[MetaOpsEngine] Verification warning: " + vr.getMessage());
            }
        }

        return result;
    }
}
