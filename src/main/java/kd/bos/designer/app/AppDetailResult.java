/*
 * Wraps the outcome of an application-detail query. The success factory carries an AppInfo, and
 * the fail factory carries an error code and message; both build on the status fields inherited
 * from BaseAppResult.
 */
package kd.bos.designer.app;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 查询应用详情结果
 *
 */
@ApiModel
public class AppDetailResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    /**
     * 应用详情信息
     */
    @ApiParam("应用详情信息")
    private AppInfo appInfo;

    /**
     * 成功结果
     *
     * @param appInfo 应用详情
     * @return 详情结果
     */
    public static AppDetailResult success(AppInfo appInfo) {
        // The factory assigns the field directly and never sets an error code or message. A null
        // appInfo still yields a result marked successful, so callers cannot rely on the flag
        // alone to mean details are present.
        AppDetailResult result = new AppDetailResult();
        result.setSuccess(true);
        result.appInfo = appInfo;
        return result;
    }

    /**
     * 失败结果
     *
     * @param errorCode 错误码
     * @param message   错误消息
     * @return 详情结果
     */
    public static AppDetailResult fail(String errorCode, String message) {
        AppDetailResult result = new AppDetailResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
