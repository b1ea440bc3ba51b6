/* Stand-in for the host platform: the list column control of a form layout. */
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String listFieldId;

    public String getListFieldId() { return listFieldId; }
    public void setListFieldId(String listFieldId) { this.listFieldId = listFieldId; }
}
