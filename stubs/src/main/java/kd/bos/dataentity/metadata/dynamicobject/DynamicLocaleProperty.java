/* Stand-in for the host platform: the multi-language property of an entity; its item type is the entity's language table. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicLocaleProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DynamicObjectType itemType;

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
