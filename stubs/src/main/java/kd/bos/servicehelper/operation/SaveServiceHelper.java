/* Stand-in for the host platform: saves entity data rows through the ORM stand-in. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityTables;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            EntityTables.save(o);
        }
        return objects;
    }
}
