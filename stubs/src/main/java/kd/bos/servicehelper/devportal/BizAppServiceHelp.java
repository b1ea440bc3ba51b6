/* Stand-in for the host platform: the app (bos_devportal_bizapp row) a form belongs to. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The form's app row, or null when the form or its app is unknown. */
    public static DynamicObject getBizAppByFormID(String formId) {
        String appId = MetadataDao.getAppIdByFormId(formId);
        return appId == null ? null : BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "id,number");
    }
}
