/* Stand-in for the host platform: the basedata prop field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String refDisplayProp;

    public void setRefDisplayProp(String refDisplayProp) { this.refDisplayProp = refDisplayProp; }
}
