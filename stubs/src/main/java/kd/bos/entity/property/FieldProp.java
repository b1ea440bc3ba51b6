/* Stand-in for the host platform: a property stored in a column (fieldName) of its entity's table. */
package kd.bos.entity.property;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String fieldName;

    public FieldProp(String name, String fieldName) {
        this.name = name;
        this.fieldName = fieldName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The stand-in keeps every column in the entity's own table: no table group. */
    public String getTableGroup() {
        return "";
    }
}
