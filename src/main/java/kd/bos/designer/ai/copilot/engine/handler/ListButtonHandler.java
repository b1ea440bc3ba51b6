/*
 * Applies list-button edits to the form's list metadata, obtained through
 * MetaOpsUtils.getListMeta, by passing them to a FormControlHandler, so list buttons reuse the
 * same property-change, add and remove logic as form controls. Each public method resolves the
 * list metadata first and throws if there is none, so nothing reaches the delegate for forms
 * without a list layout. The only state is the delegate given at construction.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 列表按钮操作 Handler
 * 将列表按钮操作委托给 listMeta，复用 FormControlHandler 的 apply 方法
 */
public class ListButtonHandler {

    private static final Logger log = Logger.getLogger(ListButtonHandler.class.getName());

    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private final FormControlHandler delegate;

    public ListButtonHandler(FormControlHandler formControlHandler) {
        this.delegate = formControlHandler;
    }

    /**
     * opName is used only in the log line; a null list metadata becomes a RuntimeException with a
     * localized message.
     */
    private FormMetadata requireListMeta(FormMetadata formMeta, String opName) {
        FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
        if (listMeta == null) {
            throw new RuntimeException(ResManager.loadKDString(
                    "无法获取列表元数据（listMeta），当前表单可能不是单据或基础资料类型",
                    "ListButtonHandler_0", BOS_DESIGNER_AI));
        }
        log.info("[ListButtonHandler] " + opName + " 切至 listMeta，委托 FormControlHandler");
        return listMeta;
    }

    /**
     * 单条列表按钮属性变更
     */
    public void applyListButtonPropertyChange(FormMetadata formMeta, String buttonKey,
                                            String path, Object newValue) {
        FormMetadata listMeta = requireListMeta(formMeta, "applyListButtonPropertyChange");
        delegate.applyFormButtonPropertyChange(listMeta, buttonKey, path, newValue);
    }

    public void applyAddListButton(FormMetadata formMeta, MetaOp op) {
        FormMetadata listMeta = requireListMeta(formMeta, "applyAddListButton");
        // The MetaOp is passed through unchanged; only the target metadata is swapped for the list
        // metadata.
        delegate.applyAddControl(listMeta, op);
    }

    /**
     * Parameters are op first, then formMeta, matching the order of delegate.applyRemoveButton.
     */
    public void applyRemoveListButton(MetaOp op, FormMetadata formMeta) {
        FormMetadata listMeta = requireListMeta(formMeta, "applyRemoveListButton");
        delegate.applyRemoveButton(op, listMeta);
    }
}
