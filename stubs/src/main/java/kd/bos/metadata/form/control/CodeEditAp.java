/* Stand-in for the host platform: the code edit control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class CodeEditAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String codeEditTheme;
    private String fileType;
    private boolean showLineNumber;

    public void setCodeEditTheme(String codeEditTheme) { this.codeEditTheme = codeEditTheme; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public void setShowLineNumber(boolean showLineNumber) { this.showLineNumber = showLineNumber; }
}
