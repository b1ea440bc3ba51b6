/* Stand-in for the host platform: reads the form design index (entity bos_formmeta) for the designer. */
package kd.bos.metadata.dao.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DesignerMetaDao {

    /** The selected properties of the forms that pass every filter. */
    public DynamicObject[] getFormDesignMeta(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query("bos_formmeta", selectFields, filters).toArray(new DynamicObject[0]);
    }
}
