/*
 * Stand-in for the host platform: the extension locks that a base form's developer sets on its
 * properties. The stand-in keeps no lock settings, so no property of any element is locked.
 */
package kd.bos.metadata.extensible;

import kd.bos.metadata.entity.EntityMetadata;

public final class ExtensibleDao {

    private ExtensibleDao() {
    }

    public static ExtLockTypeEnum getExtLockType(EntityMetadata metadata, String elementType, String modelType,
            String elementId, String propertyName) {
        return null;
    }
}
