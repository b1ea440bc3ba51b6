/* Stand-in for the host platform: a filter column of a list filter view (field name and caption). */
package kd.bos.metadata.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FilterColumnAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private LocaleString fieldCaption;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public void setFieldCaption(LocaleString fieldCaption) { this.fieldCaption = fieldCaption; }
}
