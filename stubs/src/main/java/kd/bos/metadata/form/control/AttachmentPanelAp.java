/* Stand-in for the host platform: the attachment panel control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean collapsible;
    private boolean defaultCollapse;
    private boolean expandMore;
    private boolean showAttachmentTips;
    private boolean showTitle;
    private boolean uploadProgressBar;

    public void setCollapsible(boolean collapsible) { this.collapsible = collapsible; }
    public void setDefaultCollapse(boolean defaultCollapse) { this.defaultCollapse = defaultCollapse; }
    public void setExpandMore(boolean expandMore) { this.expandMore = expandMore; }
    public void setShowAttachmentTips(boolean showAttachmentTips) { this.showAttachmentTips = showAttachmentTips; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public void setUploadProgressBar(boolean uploadProgressBar) { this.uploadProgressBar = uploadProgressBar; }
}
