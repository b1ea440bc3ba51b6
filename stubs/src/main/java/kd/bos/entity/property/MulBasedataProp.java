/* Stand-in for the host platform: a multi-basedata property; its item type is the table of the chosen base data rows. */
package kd.bos.entity.property;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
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
