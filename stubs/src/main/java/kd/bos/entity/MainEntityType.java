/*
 * Stand-in for the host platform: the runtime type of an entity (name, table alias, properties)
 * and, for a form's entity, all its entities by name: the root itself and its entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final Map<String, IDataEntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String alias) {
        super(name, alias);
        allEntities.put(name, this);
    }

    public Map<String, IDataEntityType> getAllEntities() {
        return allEntities;
    }
}
