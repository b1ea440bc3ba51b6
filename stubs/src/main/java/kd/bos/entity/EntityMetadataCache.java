/*
 * Stand-in for the host platform: the runtime entity types. A form's entity id gives a type built
 * from its stored entity metadata: the root entity on its table and each entry on its own, every
 * table carrying the root row's fid (an entry's own key is fentryid) and each field's column; the
 * multi-language fields of an entity lie in its table + "_l" (its keys, flocaleid, their columns), a
 * multi-basedata field in the root table + "_" + its key (fpkid, fid, fbasedataid). Any other name
 * is an ORM entity of the ORM stand-in's mapping.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.orm.EntityTables;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        AbstractMetadata stored = MetadataDao.readMeta(entityName, MetaCategory.Entity);
        if (stored instanceof EntityMetadata) {
            return build((EntityMetadata) stored);
        }
        return new MainEntityType(entityName, EntityTables.of(entityName).getTable());
    }

    private static MainEntityType build(EntityMetadata meta) {
        MainEntity root = meta.getRootEntity();
        MainEntityType main = new MainEntityType(root.getKey(), root.getTableName());
        main.getProperties().add(new FieldProp("fid", "fid"));
        Map<String, DynamicObjectType> byId = new HashMap<>();
        byId.put(root.getId(), main);
        for (Entity<?, ?> entity : meta.getEntitys()) {
            if (entity != root) {
                DynamicObjectType entry = new DynamicObjectType(entity.getKey(), entity.getTableName());
                entry.getProperties().add(new FieldProp("fentryid", "fentryid"));
                entry.getProperties().add(new FieldProp("fid", "fid"));
                byId.put(entity.getId(), entry);
                main.getAllEntities().put(entity.getKey(), entry);
            }
        }
        for (Entity<?, ?> entity : meta.getEntitys()) {
            if (entity != root) {
                byId.get(entity.getId()).setParent(byId.get(entity.getParentId()));
            }
        }
        for (EntityItem<?> item : meta.getItems()) {
            DynamicObjectType owner = byId.get(item.getParentId());
            if (!(item instanceof Field) || owner == null) {
                continue;
            }
            String column = ((Field<?>) item).getFieldName();
            if (item instanceof MulBasedataField) {
                DynamicObjectType rows = table(owner, item.getKey(), main.getAlias() == null ? null : main.getAlias() + "_" + item.getKey(),
                        "fpkid", "fid", "fbasedataid");
                owner.getProperties().add(new MulBasedataProp(item.getKey(), rows));
            } else if (column != null && !column.trim().isEmpty()) {
                DynamicObjectType target = item instanceof MuliLangTextField ? locale(owner) : owner;
                target.getProperties().add(new FieldProp(item.getKey(), column));
            }
        }
        return main;
    }

    /** The owner's language table, made on first use with the owner's keys and flocaleid. */
    private static DynamicObjectType locale(DynamicObjectType owner) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof DynamicLocaleProperty) {
                return ((DynamicLocaleProperty) p).getItemType();
            }
        }
        boolean root = owner instanceof MainEntityType;
        DynamicObjectType rows = table(owner, owner.getName() + "_l", owner.getAlias() == null ? null : owner.getAlias() + "_l",
                root ? new String[]{"fid", "flocaleid"} : new String[]{"fentryid", "fid", "flocaleid"});
        owner.getProperties().add(new DynamicLocaleProperty("multilang", rows));
        return rows;
    }

    private static DynamicObjectType table(DynamicObjectType parent, String name, String alias, String... columns) {
        DynamicObjectType type = new DynamicObjectType(name, alias);
        type.setParent(parent);
        for (String column : columns) {
            type.getProperties().add(new FieldProp(column, column));
        }
        return type;
    }
}
