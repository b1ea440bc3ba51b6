/* Stand-in for the host platform: the item class type field of an entity. */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.ComboField;

public class ItemClassTypeField extends ComboField {

    private static final long serialVersionUID = 1L;

    private List<ItemClass> itemTypes = new ArrayList<>();

    public List<ItemClass> getItemTypes() { return itemTypes; }
}
