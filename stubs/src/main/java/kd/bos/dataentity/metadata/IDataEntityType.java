/* Stand-in for the host platform: the description of a data entity type (name, table alias, properties). */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
    String getName();

    String getAlias();

    IDataEntityType getParent();

    List<IDataEntityProperty> getProperties();
}
