/* Stand-in for the host platform: the rich text editor control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * Setters only here; the platform class also has getters for these values.
 */
public class RichTextEditorAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean autoSave;
    private boolean contentEncode;
    private int maxRichTextLength;
    private int richTextEditorStyle;

    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }
    public void setContentEncode(boolean contentEncode) { this.contentEncode = contentEncode; }
    public void setMaxRichTextLength(int maxRichTextLength) { this.maxRichTextLength = maxRichTextLength; }
    public void setRichTextEditorStyle(int richTextEditorStyle) { this.richTextEditorStyle = richTextEditorStyle; }
}
