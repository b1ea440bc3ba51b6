/* Stand-in for the host platform: the layout control that shows an entity field. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String fieldId;
    private int fieldStyle;
    private String labelDirection;
    private LocaleString labelWidth;
    private boolean showTitle;
    private Tips ctlTips;

    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public int getFieldStyle() { return fieldStyle; }
    public void setFieldStyle(int fieldStyle) { this.fieldStyle = fieldStyle; }
    public String getLabelDirection() { return labelDirection; }
    public void setLabelDirection(String labelDirection) { this.labelDirection = labelDirection; }
    public LocaleString getLabelWidth() { return labelWidth; }
    public void setLabelWidth(LocaleString labelWidth) { this.labelWidth = labelWidth; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public void setCtlTips(Tips ctlTips) { this.ctlTips = ctlTips; }
}
