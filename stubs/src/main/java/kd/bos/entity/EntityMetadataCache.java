/* Stand-in for the host platform: the runtime entity types, built from the ORM stand-in's mapping. */
package kd.bos.entity;

import kd.bos.orm.EntityTables;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName, EntityTables.of(entityName).getTable());
    }
}
