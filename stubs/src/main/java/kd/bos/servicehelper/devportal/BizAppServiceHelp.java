/* Stand-in for the host platform: app lookups of the developer portal over the stored apps. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The app's number and parent app id (parentid), or null when no app has this id. */
    public static DynamicObject getParentIdAndNumberByAppId(String appId) {
        return QueryServiceHelper.queryOne("bos_devportal_bizapp", "number,parentid", new QFilter[]{new QFilter("id", "=", appId)});
    }
}
