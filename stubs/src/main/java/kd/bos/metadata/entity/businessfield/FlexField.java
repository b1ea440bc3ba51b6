/* Stand-in for the host platform: the flex field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class FlexField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private int flexType;
    private String refBaseFieldId;

    public int getFlexType() { return flexType; }
    public void setFlexType(int flexType) { this.flexType = flexType; }
    public void setRefBaseFieldId(String refBaseFieldId) { this.refBaseFieldId = refBaseFieldId; }
}
