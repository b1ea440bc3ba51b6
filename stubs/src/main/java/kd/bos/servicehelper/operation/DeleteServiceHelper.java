/* Stand-in for the host platform: deletes entity data rows through the ORM stand-in. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityTables;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(IDataEntityType type, Object[] ids) {
        EntityTables.delete(type.getName(), ids);
        return ids.length;
    }
}
