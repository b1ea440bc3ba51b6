/*
 * Stand-in for the host platform: describes a bean class as a data entity type, its name the
 * simple class name and its alias the table named by @DataEntityTypeAttribute, if any.
 */
package kd.bos.dataentity.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public final class OrmUtils {

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        DataEntityTypeAttribute attr = type.getAnnotation(DataEntityTypeAttribute.class);
        String alias = attr == null ? "" : attr.tableName();
        return new IDataEntityType() {
            @Override
            public String getName() {
                return type.getSimpleName();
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
                return Collections.emptyList();
            }
        };
    }
}
