/* Stand-in for the host platform: the runtime type of an entity (name, table alias, properties). */
package kd.bos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String alias;
    private final List<IDataEntityProperty> properties = new ArrayList<>();

    public MainEntityType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
