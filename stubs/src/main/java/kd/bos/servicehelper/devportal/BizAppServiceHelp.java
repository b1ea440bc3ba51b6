/* Stand-in for the host platform: app lookups of the developer portal over the stored apps. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The form's app row, or null when the form or its app is unknown. */
    public static DynamicObject getBizAppByFormID(String formId) {
        String appId = MetadataDao.getAppIdByFormId(formId);
        return appId == null ? null : BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "id,number");
    }

    /** The app's number and parent app id (parentid), or null when no app has this id. */
    public static DynamicObject getParentIdAndNumberByAppId(String appId) {
        return QueryServiceHelper.queryOne("bos_devportal_bizapp", "number,parentid", new QFilter[]{new QFilter("id", "=", appId)});
    }
}
