/* Stand-in for the host platform: the address field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class AddressField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String zoneField;

    public void setZoneField(String zoneField) { this.zoneField = zoneField; }
}
