/* Stand-in for the host platform: the hyperlink control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HyperlinkAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String linkUrl;
    private boolean showUnderline;

    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
    public void setShowUnderline(boolean showUnderline) { this.showUnderline = showUnderline; }
}
