/*
 * Stand-in for the host platform: one table of a form's data to export. It is the entity named by
 * the key in the form's runtime type, or the language or multi-basedata table of the parent
 * entity's property of that name. Every table of a form's data carries the root row's fid, so the
 * rows of the given ids are those whose fid is among them; the fields are the table's columns, all
 * in the table itself; a form's data lies on the route sys.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class KSQLExpTable {

    private final IDataEntityType type;

    public KSQLExpTable(String mainEntityId, String parentEntityId, String entityPropKey) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(mainEntityId);
        IDataEntityType found = main.getAllEntities().get(entityPropKey);
        IDataEntityType parent = main.getAllEntities().get(parentEntityId);
        for (IDataEntityProperty p : parent == null ? List.<IDataEntityProperty>of() : parent.getProperties()) {
            if (p.getName().equals(entityPropKey) && p instanceof DynamicLocaleProperty) {
                found = ((DynamicLocaleProperty) p).getItemType();
            } else if (p.getName().equals(entityPropKey) && p instanceof MulBasedataProp) {
                found = ((MulBasedataProp) p).getItemType();
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("entity " + mainEntityId + " has no table " + entityPropKey);
        }
        type = found;
    }

    /** The condition selecting the rows of the given ids (a comma-separated list), or null for none. */
    public String getWhere(String ids) {
        return ids == null || ids.trim().isEmpty() ? null : "fid in (" + ids + ")";
    }

    public List<FieldProp> getFields() {
        List<FieldProp> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp) {
                fields.add((FieldProp) p);
            }
        }
        return fields;
    }

    public String tableName() {
        return type.getAlias();
    }

    public String getDbRouteKey() {
        return DBRoute.base.getRouteKey();
    }
}
