/*
 * Stand-in for the host platform: the extension locks that a base form's developer sets on its
 * properties. The stand-in keeps no lock settings, so no property of any element is locked.
 * getBasePropIds reads the property from the root of the stored parent metadata.
 */
package kd.bos.metadata.extensible;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import kd.bos.form.IPageCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public final class ExtensibleDao {

    private ExtensibleDao() {
    }

    public static ExtLockTypeEnum getExtLockType(EntityMetadata metadata, String elementType, String modelType,
            String elementId, String propertyName) {
        return null;
    }

    /** The ids toIds makes of the named property of the parent's root element; none when it has no such value. */
    public static Set<String> getBasePropIds(IPageCache pageCache, MetaCategory category, String id, String parentId,
            String propertyName, boolean field, Function<Object, Set<String>> toIds) {
        AbstractMetadata parent = parentId == null ? null : MetadataDao.readMeta(parentId, category);
        Object root = parent instanceof EntityMetadata ? ((EntityMetadata) parent).getRootEntity()
                : parent instanceof FormMetadata ? ((FormMetadata) parent).getRootAp() : null;
        try {
            Object value = root == null ? null : root.getClass().getMethod("get" + propertyName).invoke(root);
            return value == null ? new HashSet<>() : toIds.apply(value);
        } catch (ReflectiveOperationException e) {
            return new HashSet<>();
        }
    }
}
