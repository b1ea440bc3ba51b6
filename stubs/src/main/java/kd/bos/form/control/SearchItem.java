/* Stand-in for the host platform: one searchable field of a mobile search control. */
package kd.bos.form.control;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class SearchItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString fieldCaption;
    private String fieldName;

    public void setFieldCaption(LocaleString fieldCaption) { this.fieldCaption = fieldCaption; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
