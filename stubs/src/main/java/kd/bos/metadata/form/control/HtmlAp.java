/* Stand-in for the host platform: the html control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String htmlContent;

    public void setHtmlContent(String htmlContent) { this.htmlContent = htmlContent; }
}
