/*
 * Carries a list of business clouds together with their applications, built through two factories
 * that set the inherited success flag, error code and message.
 */
package kd.bos.designer.app;

import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 业务云及其下属应用的查询结果
 */
@ApiModel
public class CloudAppListResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    @ApiParam("业务云及其下属应用集合")
    private List<CloudWithAppsInfo> data = new ArrayList<>();

    /**
     * A null list is replaced by an empty one, so results built by this factory never hold null
     * data.
     */
    public static CloudAppListResult success(List<CloudWithAppsInfo> data) {
        CloudAppListResult result = new CloudAppListResult();
        result.setSuccess(true);
        result.data = (data != null) ? data : new ArrayList<>();
        return result;
    }

    /**
     * Data keeps its initial empty list, so getData on a failed result returns an empty collection
     * rather than null.
     */
    public static CloudAppListResult fail(String errorCode, String message) {
        CloudAppListResult result = new CloudAppListResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public List<CloudWithAppsInfo> getData() {
        return data;
    }

    public void setData(List<CloudWithAppsInfo> data) {
        this.data = data;
    }
}
