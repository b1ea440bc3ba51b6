/*
 * Stand-in for the host platform: binds the type names written into serialized maps (the
 * "_Type_" entry) to the classes the serializer creates. The stand-in's maps always carry the full
 * class name, so the registered data entity types are not needed to resolve them.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> dataEntityTypes) {
    }

    Class<?> bindToType(String typeName) throws ClassNotFoundException {
        return Class.forName(typeName);
    }
}
