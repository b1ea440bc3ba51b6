/*
 * Outcome of reading one function group: the group on success, or an error code and message.
 */
package kd.bos.designer.app;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 功能分组详情结果
 *
 */
@ApiModel
public class AppUnitDetailResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    /**
     * Filled only by success; a result built by fail leaves it null, so callers check isSuccess
     * before reading getUnit.
     */
    @ApiParam("功能分组信息")
    private AppUnitInfo unit;

    /**
     * Sets the success flag through the inherited setter and keeps the given group as is; the
     * inherited error code and message stay null.
     */
    public static AppUnitDetailResult success(AppUnitInfo unit) {
        AppUnitDetailResult result = new AppUnitDetailResult();
        result.setSuccess(true);
        result.unit = unit;
        return result;
    }

    public static AppUnitDetailResult fail(String errorCode, String message) {
        AppUnitDetailResult result = new AppUnitDetailResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public AppUnitInfo getUnit() {
        return unit;
    }
}
